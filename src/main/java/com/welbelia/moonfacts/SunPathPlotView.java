/*
 * Draws a custom view of the sun's altitude over one day at the selected place: time from the
 * place's local midnight runs across, mirrored unless the noon azimuth is exactly 180, and
 * altitude runs up, scaled so the model's maximum fits below a top margin. onDraw finds the UTC
 * instant of local midnight and the pixel scale, then calls drawPath and drawCelestialObject.
 * drawPath samples one position per pixel column, rebuilds both solstice outlines through
 * PlotSolsticePath, and has drawMarkers add horizon, rise, noon, set, east and west marks. East
 * and west times come from calcEastAndWestDates.
 */
package com.welbelia.moonfacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;

import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.lunasolcallibrary.CelestialObjectRiseSet;
import com.welbelia.lunasolcallibrary.CelestialSeasons;
import com.welbelia.moonfacts.model.Convert;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.Calendar;

public class SunPathPlotView extends PathPlotView {
    /**
     * Outline of the sun's path on the June solstice of the current year; PlotSolsticePath resets
     * and rebuilds it on every drawPath call, and leaves it empty when it returns early.
     */
    protected Path mSummerSolsticePolyline = new Path();
    /**
     * Outline for the December solstice, rebuilt the same way as the June one.
     */
    protected Path mWinterSolsticePolyline = new Path();
    // Paint of Solstice plot paths
    private Paint mSolsticePlotPaint = new Paint();

    // Constructor used by Android inflation mechanism
    public SunPathPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Solstice outlines are drawn as unfilled 4-pixel black strokes, beneath today's curve.
        mSolsticePlotPaint.setColor(Color.BLACK);
        mSolsticePlotPaint.setStyle(Paint.Style.STROKE);
        mSolsticePlotPaint.setStrokeWidth(4.0f);
    }

    // Returns true, if the azimuth value at noon would be 180deg (south) 
    boolean isNoonAzimutSouth() {
        // Exact equality: a noon azimuth of 179 or 181 counts as not south and mirrors the
        // horizontal axis.
        return (mData.getSunnoonAzimuthValue() == 180);
    }

    // Horizontal axis: the day from midnight to midnight, mirrored if noon is not in the south.
    // Vertical axis: altitude above the horizon.

    @Override
    protected void onDraw(Canvas canvas) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onDraw()");

        super.onDraw(canvas);

        // Canvas size is read on a draw while mCanvasWidth is still 0; mPath gets one entry per
        // pixel column, matching the x2 range used in drawPath.
        if (mCanvasWidth == 0) {
            mCanvasWidth = getWidth();
            mCanvasHeight = getHeight();
            mPath = new float[mCanvasWidth];
        }

        // Without a current time there is nothing to place, so only the parent's drawing is shown.
        if (mCurrentTimeUTC == null)
            return;

        Calendar currdate = (Calendar) mCurrentTimeUTC.clone();
        Calendar date_at_place_tz = mData.utc2selectedTz(currdate);
        // When the place's local date differs from the UTC date, the clone takes the local year,
        // month and day, so the plotted day is the one seen at the place; e.g. 23:00 UTC on the
        // 4th is already the 5th at UTC+3.
        if (date_at_place_tz.get(Calendar.DAY_OF_MONTH) != currdate.get(Calendar.DAY_OF_MONTH)) {
            // fix date
            currdate.set(Calendar.YEAR, date_at_place_tz.get(Calendar.YEAR));
            currdate.set(Calendar.MONTH, date_at_place_tz.get(Calendar.MONTH));
            currdate.set(Calendar.DAY_OF_MONTH, date_at_place_tz.get(Calendar.DAY_OF_MONTH));
        }
        
        Place place = mData.getPlace(); 
        currdate.set(Calendar.HOUR_OF_DAY, 0);
        currdate.set(Calendar.MINUTE, 0);
        currdate.set(Calendar.SECOND, 0);
        double midnight_utc_diff = TimeFormatter.getUTCDiff(place, currdate); 
        
        // Subtracts the place's UTC offset in whole minutes to get the UTC instant of local
        // midnight: an offset of 5.5 h gives 330 minutes back, so 00:00 becomes 18:30 of the
        // previous day.
        currdate.add(Calendar.MINUTE, ((int)(midnight_utc_diff * 60)) * -1);

        // Recomputes the model before its maximum altitude and rise/set values are read below and
        // in drawPath.
        mData.doCalc();

        // time per pixel [sec/pixel]
        double sec_per_pixel = 24 * 60 * 60 / ((double) mCanvasWidth);

        // Space below the horizon for the direction and azimuth labels that drawMarkers places at
        // scale(14) and scale(26) under it.
        int margin_below = scale(30);
        
        // y position of the horizon [pixels]
        double y_margin_pixels = mCanvasHeight - margin_below + 1;
        // maximum sun altitude, already calculated in model
        double maxSunAltitude = mData.getMaxSunAltitude();
        
        // margin between max altitude and top roof
        int y_max_margin_pixels = scale(25);
        // scale [pixels/degrees]
        double canvasHeight = mCanvasHeight;
        // Pixels per degree so the highest altitude lands y_max_margin_pixels below the top: a
        // 600-pixel canvas with 30 and 25 pixel margins and a 60 degree maximum gives 545 / 60 ≈
        // 9.08 pixels per degree.
        double scale = (canvasHeight - margin_below - y_max_margin_pixels) / maxSunAltitude;

        // The path and markers are drawn before the sun bitmap, so the bitmap sits on top of them.
        drawPath(canvas, currdate, sec_per_pixel, y_margin_pixels, scale, margin_below);
        drawCelestialObject(canvas, currdate, sec_per_pixel, y_margin_pixels, scale);        
    }

    /**
     * Builds today's curve by sampling the sun once per pixel column from local midnight, noting
     * where altitude crosses zero and where it peaks; those columns feed drawMarkers, and the
     * finished polyline is drawn last, over the solstice outlines and markers.
     */
    void drawPath(Canvas canvas, Calendar currdate, double sec_per_pixel, double y_margin_pixels,
            double scale, int margin_below) {
        mPolyline.reset();
        
        boolean isNoonSouth = isNoonAzimutSouth();
        
        Place place = mData.getPlace();
        // Calculator rise and set give starting columns; the sampling loop replaces them with the
        // columns where the sampled altitude crosses zero, so these remain only when no crossing
        // is sampled.
        CelestialObjectRiseSet risesets = mCelestialCalculator.calcSunRiseSet(mData.getCurrentDate(), place.getLatitude(),
                place.getLongitude());
        Calendar cRise = mData.convert2Calendar(mData.getCurrentDate(), risesets.rise);
        Calendar cSet = mData.convert2Calendar(mData.getCurrentDate(), risesets.set);
        // xx_x2 gives the x pixel value of sun rise/set/noon on the display
        long secsAfterMidnightRise = (cRise.getTimeInMillis() - currdate.getTimeInMillis()) / 1000;
        long secsAfterMidnightSet = (cSet.getTimeInMillis() - currdate.getTimeInMillis()) / 1000;

        int sunrise_x2 = (int) (secsAfterMidnightRise / sec_per_pixel);
        int sunset_x2 = (int) (secsAfterMidnightSet / sec_per_pixel);
        int sunnoon_x2 = 0;

        // Both solstices are taken from the year of the current UTC time.
        int year = mCurrentTimeUTC.get(Calendar.YEAR);
        Calendar summerSolstice = Convert.double2CalendarUTC(CelestialSeasons.calcJuneSolstice(year));
        PlotSolsticePath(mSummerSolsticePolyline, summerSolstice, mLatitude, mLongitude, isNoonSouth);
        Calendar winterSolstice = Convert.double2CalendarUTC(CelestialSeasons.calcDecemberSolstice(year));
        PlotSolsticePath(mWinterSolsticePolyline, winterSolstice, mLatitude, mLongitude, isNoonSouth);

        Calendar date = (Calendar) currdate.clone();

        // Starting at 0 means sunnoon_x2 stays 0 when the sun never climbs above the horizon.
        double maxAltitude = 0;
        float last_x = 0; 
        float last_y = 0;
        boolean belowHorizon = true;
        boolean firstPoint = true;

        // One extra iteration serves both orientations: when south, x = mCanvasWidth is skipped;
        // when mirrored, x = 0 maps to mCanvasWidth and is skipped, so either way mCanvasWidth
        // samples are taken, the first at midnight.
        for (int x = 0; x < mCanvasWidth + 1; x++) {
            int x2;
            
            if (isNoonSouth)
                x2 = x;
            else
                x2 = mCanvasWidth - x;
            // The continue also skips the time step at the end of the loop, so the skipped column
            // does not shift the sampled times.
            if ((x2 < 0) || (x2 >= mCanvasWidth))
                continue;
            CelestialObjectPosition calcPos =
                    mCelestialCalculator.calcSunCelestialObjectPosition(date, mLatitude, mLongitude);
            // The checks compare against the flag, not the previous sample, so a sample at exactly
            // 0 degrees sets the rise and then the set in the same iteration.
            if (belowHorizon && calcPos.altitude >= 0) { // sun rises
                sunrise_x2 = x2;
                belowHorizon = false;
                firstPoint = true;  // a path that rises again starts anew
            }
            if (!belowHorizon && calcPos.altitude <= 0) { // sun sets
                sunset_x2 = x2;
                belowHorizon = true;
            }
            // plot if we're above the horizon
            if (!belowHorizon) {
                // Altitude is rounded to whole pixels above the horizon line; at 9.08 px/degree,
                // 30.2 degrees gives (int)(274.2 + 0.5) = 274 pixels.
                int y2 = (int) ((calcPos.altitude * scale) + 0.5);
                float fy2 = (float) (y_margin_pixels - y2);
                if (firstPoint) { // set origin
                    mPolyline.moveTo(x2, fy2);
                    firstPoint = false;
                } else {
                    mPolyline.lineTo(x2, fy2);
                }
                last_x = x2;
                last_y = fy2;              

                // also update the data used by the cursor to allow a magnetic
                // effect (x is the index to the array).
                mPath[x2] = fy2;
            }
            // the highest point of the path marks noon
            if (calcPos.altitude > maxAltitude) {
                // Strict > keeps the first column of a flat peak.
                maxAltitude = calcPos.altitude;
                sunnoon_x2 = x2;
            }

            // The step is truncated to whole milliseconds. For example, 86.4 s per pixel advances by
            // 86400 ms.
            date.add(Calendar.MILLISECOND, (int) (sec_per_pixel * 1000));
        }
        
        // last_x and last_y hold the final plotted point, or 0 and 0 if nothing was plotted.
        mPolyline.setLastPoint(last_x, last_y); 

        // Solstice outlines go first so markers and today's curve paint over them.
        canvas.drawPath(mSummerSolsticePolyline, mSolsticePlotPaint);
        canvas.drawPath(mWinterSolsticePolyline, mSolsticePlotPaint);

        // draw east, sunrise, noon, sunset, west markers
        drawMarkers(canvas, currdate, isNoonSouth, sec_per_pixel,
                sunrise_x2, sunset_x2, sunnoon_x2, y_margin_pixels, scale,
                margin_below, maxAltitude);

        canvas.drawPath(mPolyline, mPlotPaint);
    }

    private void drawMarkers(Canvas canvas, Calendar currdate, boolean isNoonSouth, double sec_per_pixel,
            int sunrise_x, int sunset_x, int sunnoon_x, double y_margin_pixels, double scale,
            int m_marginbelow, double max_altitude) {
        // Passes mCurrentTimeUTC rather than currdate, because the helper finds the place's
        // midnight itself.
        Calendar[] eastwest = calcEastAndWestDates(mLatitude, mLongitude, mCurrentTimeUTC); 
        double east_x2 = -1;
        double west_x2 = -1;

        Calendar eastcalendar = null; 
        Calendar westcalendar = null; 

        // The helper returns two entries, either of which is null when no azimuth came within 1
        // degree of due east or west; -1 then marks that position as absent.
        if ((eastwest != null) && (eastwest.length == 2)) {
            eastcalendar = eastwest[0]; 
            westcalendar = eastwest[1]; 
            
            if (eastcalendar != null) {
                // The x position: seconds since the plot's midnight
                // divided by seconds per pixel, mirrored when noon is not south.
                double x = (eastcalendar.getTimeInMillis() - currdate.getTimeInMillis()) / 1000.0 / sec_per_pixel;
                if (isNoonSouth)
                    east_x2 = x;
                else
                    east_x2 = mCanvasWidth - x;
            }

            if (westcalendar != null) {
                double x = (westcalendar.getTimeInMillis() - currdate.getTimeInMillis()) / 1000.0 / sec_per_pixel;
                if (isNoonSouth)
                    west_x2 = x;
                else
                    west_x2 = mCanvasWidth - x;
            }
        }

        // Top end of the rise, set and noon lines, which run from near the horizon up to scale(25)
        // minus 20 pixels.
        int y_margin2_pixels = scale(25);
        if (mData.isSunriseValid()) {
            canvas.drawLine(sunrise_x, (int) (y_margin_pixels + 20), sunrise_x, y_margin2_pixels - 20,
                    mLineMarkerPaint);
        }        
        if (mData.isSunsetValid()) {
            canvas.drawLine(sunset_x, (int) (y_margin_pixels + 20), sunset_x, y_margin2_pixels - 20,
                    mLineMarkerPaint);
        }        
        if (mData.isSunNoonValid()) {
            canvas.drawLine(sunnoon_x, (int) (y_margin_pixels - 5), sunnoon_x, y_margin2_pixels - 20,
                    mLineMarkerPaint);
            
            // altitude line at the highest part of the curve
            String sunnoonAlt = mData.getSunnoonAltitude();
            // Same mapping as the curve, without rounding, so the horizontal altitude line sits at
            // the peak found by drawPath.
            int sunnoonAlt_y = mCanvasHeight - m_marginbelow
                    - (int)(max_altitude * scale);
            drawString(canvas, sunnoonAlt, mCanvasWidth, sunnoonAlt_y,
                    mDegreesLabelPaint);
            canvas.drawLine(0, sunnoonAlt_y, mCanvasWidth - 1, sunnoonAlt_y, mLineMarkerPaint);      
        }

        // Times follow the device's 12/24-hour setting but are shown in the place's time zone.
        DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(mContext);
        timeformat.setTimeZone(mData.getPlace().getTimezone());

        int horizon_y = (int) y_margin_pixels;
        // East, North / South and West label positions below the horizon
        int label_pos_label_y = horizon_y + scale(14);
        // time label positions above the horizon
        int label_pos_time_y = horizon_y - scale(8);

        // horizontal line
        canvas.drawLine(0, horizon_y, mCanvasWidth, horizon_y, mPlotPaint);

        // East
        if (east_x2 != -1) {
            // Short tick across the horizon at the due-east column, labelled with the direction
            // below it and the clock time above it.
            canvas.drawLine((float) east_x2, (int) (y_margin_pixels - 5), (float) east_x2, (int) (y_margin_pixels + 5), mPlotPaint);
            drawMarker(canvas, R.string.east, (int) east_x2, label_pos_label_y, mTextMarkerPaint);
            drawMarker(canvas, timeformat.format(eastcalendar.getTime()), (int) east_x2, label_pos_time_y, mTimeLabelPaint);
        }
        
        // North / South marker
        canvas.drawLine(sunnoon_x, (int) (y_margin_pixels - 5), sunnoon_x, (int) (y_margin_pixels + 5), mPlotPaint);
        // The noon column is labelled south or north by the same test that mirrors the axis.
        drawMarker(canvas, (isNoonSouth ? R.string.south : R.string.north), sunnoon_x, label_pos_label_y, mTextMarkerPaint);
        
        // West
        if (west_x2 != -1) {
            canvas.drawLine((float) west_x2, (int) (y_margin_pixels - 5), (float) west_x2, (int) (y_margin_pixels + 5), mPlotPaint);
            drawMarker(canvas, R.string.west, (int) west_x2, label_pos_label_y, mTextMarkerPaint);
            drawMarker(canvas, timeformat.format(westcalendar.getTime()), (int) west_x2, label_pos_time_y, mTimeLabelPaint);
        }
        
        // Azimuth labels that shows degrees for sunrise/set point 
        if (mData.isSunriseValid()) {
            String sunriseAz = mData.getSunriseAzimuth();
           	// Azimuth text goes below the horizon at the rise and set columns; clock times go near
           	// the top at scale(10).
           	drawString(canvas, sunriseAz, sunrise_x, (int) (y_margin_pixels + scale(26)), mDegreesLabelPaint);
           	drawString(canvas, timeformat.format(mData.getSunrise().getTime()), sunrise_x, scale(10), mTimeLabelPaint);
        }
        if (mData.isSunsetValid()) {
            String sunsetAz = mData.getSunsetAzimuth();
          	drawString(canvas, sunsetAz, sunset_x, (int) (y_margin_pixels + scale(26)), mDegreesLabelPaint);
	       	drawString(canvas, timeformat.format(mData.getSunset().getTime()), sunset_x, scale(10), mTimeLabelPaint);
        }
        if (mData.isSunNoonValid()) {
	       	drawString(canvas, timeformat.format(mData.getSunNoon().getTime()), sunnoon_x, scale(10), mTimeLabelPaint);
        }
    }

    /*
    * Plot the path of the sun on the given solstice date.
    * Nothing is plotted inside the tropics or if the sun stays below the horizon.
    */
    private void PlotSolsticePath(Path path, Calendar currdate, double latitude, double longitude, boolean isNoonSouth) {
        // The rise/set type is used only to skip days when the sun stays below the horizon; the
        // latitude test also skips the band from 23.5 degrees south to 23.5 degrees north.
        CelestialObjectRiseSet risesets = mCelestialCalculator.calcSunRiseSet(currdate, latitude, longitude);
        path.reset();

        if ((risesets.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon)
                || ((latitude < 23.5) && (latitude > -23.5)))
            return;

        // The offset is taken at the current time, not at the solstice date, so both outlines
        // start with the same clock shift as today's curve.
        double midnight_utc_diff = TimeFormatter.getUTCDiff(mData.getPlace(), mCurrentTimeUTC); 
        
        // Cloning keeps the caller's solstice Calendar unchanged.
        currdate = (Calendar) currdate.clone();
        currdate.set(Calendar.HOUR_OF_DAY, 0);
        currdate.set(Calendar.MINUTE, 0);
        currdate.set(Calendar.SECOND, 0);        
        
        currdate.add(Calendar.MINUTE, ((int)(midnight_utc_diff * 60)) * -1);

        Calendar date = (Calendar) currdate.clone();

        int drawState = 0;
        // time per pixel [sec/pixel]
        double sec_per_pixel = 24 * 60 * 60 / ((double) mCanvasWidth);

        // Using the model's maximum altitude puts the outlines on the same vertical scale as
        // today's curve.
        double maxSunAltitude = mData.getMaxSunAltitude();

        // y scaling
        int margin_below = scale(30);
        int y_margin_pixels = mCanvasHeight - margin_below + 1; // y position of the horizon
        double canvasHeight = mCanvasHeight;
        int y_max_margin_pixels = scale(25); // margin between max altitude and top roof
        double scale = (canvasHeight - margin_below - y_max_margin_pixels) / maxSunAltitude; // scale [pixels/degrees]

        float last_x = 0; 
        float last_y = 0;
        
        // Unlike drawPath there is no bounds skip, so when mirrored x = 0 plots at x2 =
        // mCanvasWidth.
        for (int x = 0; x < mCanvasWidth; x++) {

            int x2;
            
            if (isNoonSouth)
                x2 = x;
            else
                x2 = mCanvasWidth - x;

            CelestialObjectPosition calcPos =
                    mCelestialCalculator.calcSunCelestialObjectPosition(date, latitude, longitude);
            // Below-horizon samples are left out without starting a new subpath, so a line joins
            // the last point before setting to the next point after rising.
            if (calcPos.altitude >= 0) {
                int y2 = (int) ((calcPos.altitude * scale) + 0.5);
                float fy2 = (float) (y_margin_pixels - y2);
                if (drawState == 0) {
                    path.moveTo(x2, fy2);
                    drawState = 1;
                } else {
                    path.lineTo(x2, fy2);
                }
                last_x = x2;
                last_y = fy2;                
            }

            date.add(Calendar.MILLISECOND, (int) (sec_per_pixel * 1000));
        }

        path.setLastPoint(last_x, last_y); 
    }

    /**
     * Calculate of dates when sun is on true East and True West
     * @return array with [0] - east date, [1] - west date
     */
    private Calendar[] calcEastAndWestDates(double latitude, double longitude, Calendar currdate) {
        // Only times within 1 degree of due east (90) or due west (270) are recorded; strict <
        // keeps the earliest of equal minima.
        double min_delta_east = 1.0; // 1.0 degree
        double min_delta_west = 1.0; // 1.0 degree
        // 0 means no match was found; it becomes a null entry in the result.
        long min_delta_east_date_lms = 0;
        long min_delta_west_date_lms = 0;
        
        // The clock is zeroed in the selected zone, so the search starts at the place's midnight,
        // then converted back to UTC.
        Calendar date = mData.local2selectedTz(currdate);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        
        date = mData.selected2utcTz(date);
        
        // one day in steps of 30 seconds
        int steps_in_dayx = 60 * 60 * 24 / 30;
        
        // 2880 steps of 30 seconds cover 24 hours, so a found time is accurate to within one step.
        for (int x = 0; x < steps_in_dayx; x++) {

            CelestialObjectPosition calcPos =
                    mCelestialCalculator.calcSunCelestialObjectPosition(date, latitude, longitude);
            
            double delta = Math.abs(calcPos.azimuth - 90.0);
            if (delta < min_delta_east) {
                min_delta_east = delta;
                min_delta_east_date_lms = date.getTimeInMillis();
            }

            delta = Math.abs(calcPos.azimuth - 270.0);
            if (delta < min_delta_west) {
                min_delta_west = delta;
                min_delta_west_date_lms = date.getTimeInMillis();
            }

            date.add(Calendar.SECOND, 30);
        }
        
        Calendar[] dates = new Calendar[2];
        
        if (min_delta_east_date_lms != 0) {
            // Calendar.getInstance uses the device's default zone; only the instant is carried
            // over.
            dates[0] = Calendar.getInstance();
            dates[0].setTimeInMillis(min_delta_east_date_lms);
        } else
            dates[0] = null;        
        
        if (min_delta_west_date_lms != 0) {
            dates[1] = Calendar.getInstance();
            dates[1].setTimeInMillis(min_delta_west_date_lms);
        } else
            dates[1] = null;
        
        return dates;
    }

    /**
     * Places the sun bitmap centred on the current time's column and the current altitude, and
     * stores its top-left corner in mLastX and mLastY.
     */
    void drawCelestialObject(Canvas canvas, Calendar currdate, double sec_per_pixel, double y_margin_pixels, double scale) {
        // draw sun itself
        double sun_altitude = mPos.altitude;

        long secsAfterMidnight;

        // When mirrored, the column comes from the time left until the next midnight: 18:00 local
        // is 21600 seconds before it, matching the width - x mapping in drawPath.
        if (isNoonAzimutSouth())
            secsAfterMidnight = (mCurrentTimeUTC.getTimeInMillis() - currdate.getTimeInMillis()) / 1000;
        else {
            // count back from currdate + 1
            Calendar date = (Calendar) currdate.clone();
            date.add(Calendar.DATE, 1);
            secsAfterMidnight = (date.getTimeInMillis() - mCurrentTimeUTC.getTimeInMillis()) / 1000;
        }

        // E.g. 43200 seconds at 80 s/pixel is column 540, minus half the bitmap width.
        float sun_x = (float) (((double) secsAfterMidnight) / sec_per_pixel - ((double) mBitmap.getWidth()) / 2); // take off half width of bitmap
        float sun_y = (float) ((y_margin_pixels - sun_altitude * scale) - ((double) mBitmap.getHeight()) / 2); // take off half height of bitmap
        mLastX = sun_x;
        mLastY = sun_y;
        canvas.drawBitmap(mBitmap, sun_x, sun_y, mPlotPaint);        
    }
}
