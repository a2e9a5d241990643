/*
 * A custom image view that holds the state for plotting a celestial path, along with the paints
 * and text helpers used for its labels. The constructor reads the display density and builds each
 * paint, with label text sizes scaled from density-independent units. plotPath stores the time,
 * rise/set data, position, observer coordinates and bitmap in protected fields, then calls
 * invalidate() to request a redraw. drawString and the drawMarker overloads place text relative to
 * an x coordinate, using the text width measured with the given paint.
 */
package com.welbelia.moonfacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.lunasolcallibrary.CelestialObjectRiseSet;
import com.welbelia.moonfacts.model.DataModel;

import java.util.Calendar;

public class PathPlotView extends android.support.v7.widget.AppCompatImageView {

    protected final CelestialCalculator mCelestialCalculator = new CelestialCalculator();

    protected Calendar mCurrentTimeUTC;
    protected CelestialObjectPosition mPos;
    protected CelestialObjectRiseSet mRiseSet;
    protected double mLatitude;
    protected double mLongitude;
    protected Path mPolyline;

    protected Paint mPlotPaint;
    protected Paint mSolsticePlotPaint;
    protected Paint mPlotPaint2;
    protected Paint mLineMarkerPaint;
    protected Paint mDegreesLabelPaint;
    protected Paint mTimeLabelPaint;
    protected Paint mTextMarkerPaint;

    protected Context mContext;

    protected DataModel mData;

    protected Bitmap mBitmap;

    int mCanvasWidth;
    int mCanvasHeight;
    float mLastX;
    float mLastY;
    float[] mPath;

    /**
     * Display density factor used by scale(); it must be set before any scale() call in the
     * constructor.
     */
    protected float mScale;

    public PathPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // cache the context
        mContext = context;

        // get the pixel density
        mScale = context.getResources().getDisplayMetrics().density;

        mPlotPaint = new Paint();
        mPlotPaint.setColor(0xFFFFFFFF);
        mPlotPaint.setStyle(Paint.Style.STROKE);

        mSolsticePlotPaint = new Paint();
        mSolsticePlotPaint.setColor(0xFF000000);
        mSolsticePlotPaint.setStyle(Paint.Style.STROKE);

        mPlotPaint2 = new Paint();
        mPlotPaint2.setColor(0xFFFFFF00);

        mLineMarkerPaint = new Paint();
        mLineMarkerPaint.setColor(0xFF444444);

        mDegreesLabelPaint = new Paint();
        mDegreesLabelPaint.setColor(0xFF00FF00);
        // Label text is 10 density-independent units, so it keeps the same physical size on every
        // screen density.
        mDegreesLabelPaint.setTextSize(scale(10));
        mDegreesLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mTimeLabelPaint = new Paint();
        mTimeLabelPaint.setColor(0xFFFFFFFF);
        mTimeLabelPaint.setTextSize(scale(10));
        mTimeLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mTextMarkerPaint = new Paint();
        mTextMarkerPaint.setColor(0xFFFFFFFF);
        mTextMarkerPaint.setTextSize(scale(10));
        mTextMarkerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The layout editor has no running MainActivity, so the data model lookup is skipped
        // there; at runtime the context must be a MainActivity, or the cast throws
        // ClassCastException.
        if (!isInEditMode()) {
            mData = ((MoonFactsApp) ((MainActivity) context).getApplication()).getData();
        }

        mPolyline = new Path();
    }

    public void plotPath(Calendar currentTimeUTC,
                         final CelestialObjectRiseSet riseSet,
                         final CelestialObjectPosition pos,
                         double latitude,
                         double longitude,
                         Bitmap bitmap) {
        mCurrentTimeUTC = currentTimeUTC;
        mRiseSet = riseSet;
        mPos = pos;
        mLatitude = latitude;
        mLongitude = longitude;
        mBitmap = bitmap;

        // The new values are only stored here, and invalidate() schedules a redraw that reads
        // these fields later on the UI thread.
        invalidate();
    }

    protected int scale(int pixels) {
        // Converts density-independent units to pixels, rounding to the nearest pixel: with
        // density 2.75, scale(10) gives 27.5 + 0.5 = 28.0, which truncates to 28.
        return (int) (pixels * mScale + 0.5f);
    }

    protected void drawString(Canvas canvas, String str, int x, int y, Paint paint) {
        float width = paint.measureText(str);
        // If centering would run past the right edge, the text is right-aligned instead; for
        // example, with mCanvasWidth 300, a text width of 40 and x 290, 290 + 20 > 300, so x
        // becomes 260.
        if (x + (width / 2) > mCanvasWidth) {
            x = (int)(mCanvasWidth - width);
        } else {
            // center the text horizontally on x
            x -= (int) (width / 2);
        }

        // Don't draw at a negative x
        if (x < 0) {
            // Text wider than the canvas, or a centered x near the left edge, is pinned to 0 so it
            // starts at the left edge.
            x = 0;
        }
        canvas.drawText(str, x, y, paint);
    }

    protected void drawMarker(Canvas canvas, int textId, int x, int y, Paint paint) {
        String text = mContext.getString(textId);
        double width = paint.measureText(text);
        // Centers the text on x with no edge clamping, unlike drawString, so markers near an edge
        // can be partly cut off.
        canvas.drawText(text, x-((int) (width / 2)), y, paint);
    }

    void drawMarker(Canvas canvas, String text, int x, int y, Paint paint) {
        double width = paint.measureText(text);
        canvas.drawText(text, x-((int) (width / 2)), y, paint);
    }
}
