/*
 * Draws the moon's altitude across one local day, with horizontal position standing for time. It
 * first finds how many hours have passed since local midnight of the selected date, with both
 * times in UTC. It then samples the moon's position once per pixel column, advancing time by one
 * day divided by the view width. From these samples it builds a polyline of the above-horizon arcs
 * that meets the baseline at each crossing, and records the columns of rise, set and the azimuths
 * nearest the meridian, east and west. Finally it draws the moon-noon line, the baseline, the
 * compass markers, the time labels, the path and the moon symbol at the current time.
 */
package com.welbelia.moonfacts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.welbelia.lunasolcallibrary.CelestialObjectPosition;

import java.text.DateFormat;
import java.util.Calendar;

public class MoonPathPlotView extends PathPlotView
{
	public MoonPathPlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (MoonFactsApp.DO_LOG)
			Log.i(MoonFactsApp.TAG, "onDraw()");

		super.onDraw(canvas);

		if (mCurrentTimeUTC != null)
		{
			// The current UTC time as fractional hours: 14:30:15 gives 14 + 0.5 + 0.004, about
			// 14.504.
			double currentTimeInHours = mCurrentTimeUTC.get(Calendar.HOUR_OF_DAY);
			double currentMinutes = mCurrentTimeUTC.get(Calendar.MINUTE);
			currentTimeInHours += currentMinutes / 60.0;
			double currentSeconds = mCurrentTimeUTC.get(Calendar.SECOND);
			currentTimeInHours += currentSeconds / 3600.0;
			
    		// Cloned so that changing the fields leaves the model's date untouched; the result is
    		// local midnight of the selected day, which is then converted to UTC.
    		Calendar localNow = (Calendar)mData.getCurrentDate().clone();
    		localNow.setTimeZone(mData.getPlace().getTimezone());
    		localNow.set(Calendar.HOUR_OF_DAY, 0);
    		localNow.set(Calendar.MINUTE, 0);
    		localNow.set(Calendar.SECOND, 0);
        	Calendar localNowUTC = mData.selected2utcTz(localNow);

        	double currentTimeInHoursMidnight = localNowUTC.get(Calendar.HOUR_OF_DAY);
        	currentMinutes = localNowUTC.get(Calendar.MINUTE);
        	currentTimeInHoursMidnight += currentMinutes / 60.0;
        	currentSeconds = localNowUTC.get(Calendar.SECOND);
        	currentTimeInHoursMidnight += currentSeconds / 3600.0;
    		// If the current UTC day differs from the UTC day of local midnight, the current time
    		// counts as the next day: midnight at 22:00 UTC and now at 14:30 UTC gives 38.5 − 22 =
    		// 16.5 hours since midnight.
    		if (mCurrentTimeUTC.get(Calendar.DAY_OF_MONTH)!=localNowUTC.get(Calendar.DAY_OF_MONTH))
    			currentTimeInHours += 24.0;
        	double diffHoursSinceMidnight = currentTimeInHours - currentTimeInHoursMidnight; 
        	double diffSecondsSinceMidnight = diffHoursSinceMidnight * 3600.0;

			mCanvasWidth = getWidth();
        	mCanvasHeight = getHeight();
        	
        	// The width spans one day: at 1080 pixels, each column covers 86400 / 1080 = 80
        	// seconds.
        	double secondsPerPixel = 24.0*3600.0;
       		secondsPerPixel /= mCanvasWidth;
        	int actStartPixel = 0;
        	int actEndPixel = mCanvasWidth;
        	int baseline = scale(30);
        	double baseLineOffset = mCanvasHeight - baseline + 1;
        	double maxSunAltitude = mData.getMaxSunAltitude();
        	// Pixels per degree fill the space between the baseline and a top margin up to the
        	// sun's maximum altitude: a height of 400, a baseline of 30 and a margin of 10 give
        	// 360 / 60° = 6.
        	double verticalScalePixelPerDegree = mCanvasHeight - baseline - scale(10);
        	verticalScalePixelPerDegree /= maxSunAltitude;
        	
        	mPolyline.reset();
        	
    		float lastAltitude = -1f;
        	// A marker x stays -1 unless the moon comes within 10° of the meridian or within 2° of
        	// east or west during the day; -1 later suppresses that marker.
        	float riseX = -1f, setX = -1f, southX = -1f, eastX = -1f, westX = -1f;
        	float southAzimuthDiff = 10f, eastAzimuthDiff = 2f, westAzimuthDiff = 2f;
        	boolean started = true;
        	double maxAltitude = 0.0;
        	boolean northernHemisphere = mData.northernHemisphere();  

        	// In the southern hemisphere the loop walks from the right edge to the left, so time
        	// runs from right to left.
        	int iStart, iEnd, iStep;
			if (northernHemisphere)
			{
				iStart = actStartPixel;
				iEnd = actEndPixel;
				iStep = 1;
			}
			else
			{
				iStart = actEndPixel;
				iEnd = actStartPixel;
				iStep = -1;				
			}
			
        	for (int xPos=iStart; northernHemisphere ? xPos<iEnd : xPos>iEnd; xPos+=iStep)
        	{
        		// localNowUTC is advanced in place at the end of each pass, so each column samples
        		// a later moment.
        		CelestialObjectPosition pos = mCelestialCalculator.calcMoonCelestialObjectPosition(localNowUTC, mLatitude, mLongitude);
        		
        		if (xPos!=iStart)
        		{
        			// A negative product means the altitude changed sign between two columns, so
        			// the moon crossed the horizon; the first column has no predecessor and is
        			// skipped.
        			if (lastAltitude * pos.altitude < 0)
        			{
        				if (lastAltitude < pos.altitude)
        				{
            				riseX = xPos;
            			}
        				else
        				{
        					setX = xPos;
        				}
        				
        				// Adds a baseline point at each crossing, so visible arcs start and end on
        				// the horizon and hidden stretches are joined along the baseline.
        				if (started)
        				{
        					mPolyline.moveTo(xPos, (float)baseLineOffset);
        					started = false;
        				}
        				else
        				{
        					mPolyline.lineTo(xPos, (float)baseLineOffset);
        				}
        			}
        		}
        		
        		if (pos.altitude>=0.0)
        		{
        			double yVal = baseLineOffset - pos.altitude * verticalScalePixelPerDegree;
        			if (started)
        			{
        				mPolyline.moveTo(xPos, (float)yVal);
        				started = false;
        			}
        			else
        			{
        				mPolyline.lineTo(xPos, (float)yVal);
        			}
        		}
        		
        		lastAltitude = (float)pos.altitude;        	
        		
        		// Keeps the column whose azimuth is closest to 180° in the north or 360° in the
        		// south, replacing it only when the difference is strictly smaller.
        		double southAzimuthDiffTmp = Math.abs(pos.azimuth-(northernHemisphere ? 180.0 : 360.0));
        		if (southAzimuthDiffTmp < southAzimuthDiff)
        		{
        			southAzimuthDiff = (float)southAzimuthDiffTmp;
        			southX = xPos;
        		}
        		
        		float eastAzimuthDiffTmp = (float)Math.abs(pos.azimuth-90.0);
        		if (eastAzimuthDiffTmp < eastAzimuthDiff)
        		{
        			eastAzimuthDiff = eastAzimuthDiffTmp;
        			eastX = xPos;
        		}
        		
        		float westAzimuthDiffTmp = (float)Math.abs(pos.azimuth-270.0);
        		if (westAzimuthDiffTmp < westAzimuthDiff)
        		{
        			westAzimuthDiff = westAzimuthDiffTmp;
        			westX = xPos;
        		}
        		
        		// maxAltitude starts at 0, so it stays 0 if the moon remains below the horizon all
        		// day.
        		if (pos.altitude>maxAltitude)
        			maxAltitude = pos.altitude;
        		
        		localNowUTC.add(Calendar.MILLISECOND, (int)(secondsPerPixel * 1000));
        	}
        	
        	// MoonNoon - draw horizontal line
        	int moonNoonY = mCanvasHeight - baseline - (int)(maxAltitude * verticalScalePixelPerDegree);
        	// Draws the moon-noon line from the meridian column to the right edge, at the height
        	// of the highest sampled altitude.
        	if (mData.isMoonNoonValid())
        	{
        		drawString(canvas, mData.getMoonnoonAltitude(), mCanvasWidth, moonNoonY, mDegreesLabelPaint);
        		canvas.drawLine(southX, moonNoonY, mCanvasWidth-1, moonNoonY, mLineMarkerPaint);
        	}

        	// draw the horizontal baseline
        	int timeMarkerY = (int)baseLineOffset;
        	canvas.drawLine(0, timeMarkerY, mCanvasWidth, timeMarkerY, mPlotPaint);
        	
        	// mark east azimuth
        	int timeTextY = timeMarkerY + scale(14);  
            if (eastX!=-1)
            {
     			canvas.drawLine(eastX, timeMarkerY-5, eastX, timeMarkerY+5, mPlotPaint);
            	drawMarker(canvas, R.string.east, (int)(eastX+0.5), timeTextY, mTextMarkerPaint);
            }
            
            // mark south / north azimuth
           	if (southX != -1)
        		drawMarker(canvas, (northernHemisphere ? R.string.south : R.string.north), (int)(southX+0.5), timeTextY, mTextMarkerPaint);
            
            // mark west azimuth
            if (westX!=-1)
            {
     			canvas.drawLine(westX, timeMarkerY-5, westX, timeMarkerY+5, mPlotPaint);
            	drawMarker(canvas, R.string.west, (int)(westX+0.5), timeTextY, mTextMarkerPaint);
            }

            // mark date strings at moon rise & moon set
            DateFormat dfmt = android.text.format.DateFormat.getTimeFormat(mContext);

            dfmt.setTimeZone(mData.getPlace().getTimezone());

            int moonDateY = timeMarkerY + scale(26);
            float riseTextMeasures = 0f;
            float setTextMeasures = 0f;
            
            if (mData.isMoonriseValid())
            {	
            	String riseTime = dfmt.format(mData.getMoonrise().getTime());
            	riseTextMeasures = mTimeLabelPaint.measureText(riseTime); 
            	drawString(canvas, riseTime, (int)riseX, moonDateY, mTimeLabelPaint);
            }

            if (mData.isMoonsetValid())
            {	
            	String setTime = dfmt.format(mData.getMoonset().getTime());
            	setTextMeasures = mTimeLabelPaint.measureText(setTime); 
            	drawString(canvas, setTime, (int)setX, moonDateY, mTimeLabelPaint);
            }

            if (mData.isMoonNoonValid())
            {	
            	String noonTime = dfmt.format(mData.getMoonNoon().getTime());
            	float noonTextMeasures = mTimeLabelPaint.measureText(noonTime);
            	
            	// check for overlap of moon rise and moon set labels with moon noon
            	double posRiseStart = riseX - riseTextMeasures/2.0;
            	double posRiseEnd = riseX + riseTextMeasures/2.0;
            	double posNoonStart = southX - noonTextMeasures/2.0;
            	double posNoonEnd = southX + noonTextMeasures/2.0;
            	double posSetStart = setX - setTextMeasures/2.0;
            	double posSetEnd = setX + setTextMeasures/2.0;
            	
            	int noonTimeY = moonDateY;
            	// If the rise label or the set label overlaps the noon label, on either side of it,
            	// the noon time moves up to scale(25).
            	if ((posRiseStart<=posNoonEnd && posRiseEnd>=posNoonStart) || (posSetStart<=posNoonEnd && posSetEnd>=posNoonStart))
            		noonTimeY = scale(25);
            	
            	if (MoonFactsApp.DO_LOG) 
            	{
	            	Log.i(MoonFactsApp.TAG, "posNoonStart: " + posNoonStart);
	            	Log.i(MoonFactsApp.TAG, "posNoonEnd: " + posNoonEnd);
	            	Log.i(MoonFactsApp.TAG, "posSetStart: " + posSetStart);
	            	Log.i(MoonFactsApp.TAG, "posSetEnd: " + posSetEnd);
            	}
            	drawString(canvas, noonTime, (int)southX, noonTimeY, mTimeLabelPaint);
            }  
        	  
        	canvas.drawPath(mPolyline, mPlotPaint);
        	  
        	// draw moon symbol
        	float bmpPosX;
        	if (mData.northernHemisphere())
        	{
        		// offset east 0 -> south -> west 180
        		double cx = iStart;
        		// Converts elapsed seconds to columns: 16.5 h is 59400 s, which at 80 s per column
        		// is 742.5 pixels from the left, and the bitmap is centred there.
        		cx += diffSecondsSinceMidnight / secondsPerPixel;
        		double bitmapWidth = mBitmap.getWidth();
        		bmpPosX = (float)(cx - bitmapWidth / 2.0);
        	}
        	else
        	{
        		// offset west 180 -> north -> east 0
        		double cx = iStart;
        		// Here iStart is the right edge, so the symbol moves left from it: 1080 − 742.5 =
        		// 337.5.
        		cx -= diffSecondsSinceMidnight / secondsPerPixel;
        		double bitmapWidth = mBitmap.getWidth();
        		bmpPosX = (float)(cx - bitmapWidth / 2.0); 		
        	}
        	
        	// Uses the same pixels per degree as the path, so the symbol shares the curve's
        	// vertical scale; a negative altitude moves it below the baseline.
        	double altitudePixels = mPos.altitude * verticalScalePixelPerDegree;
        	double bitmapHeight = mBitmap.getHeight();
        	float bmpPosY = (float)(baseLineOffset - altitudePixels - bitmapHeight / 2.0);
            // draw only if the symbol's top edge is less than 10px below the horizon
        	if (bmpPosY < baseLineOffset + 10.0)
        		canvas.drawBitmap(mBitmap, bmpPosX, bmpPosY, mPlotPaint);
		}
	}
}
