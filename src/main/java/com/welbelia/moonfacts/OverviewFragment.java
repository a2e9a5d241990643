/*
 * Shows either sun or moon facts for the selected place, date and time, all read from and written
 * back to the shared mData object. onCreateView finds the views and wires the time seek bar, the
 * repeating minute arrows, the GPS and map buttons and, in the pro version only, the sun/moon
 * toggles. updateFields is the central refresh: it checks the position, fills the visible body's
 * rise/set data, then its path plot, the location label and the seek bars, in that order. The path
 * methods rebuild mData's current UTC time from the selected date plus a time of day, so later
 * steps read the time they store. A Handler task keeps the present time and refreshes every
 * minute; it starts in onResume and today, and stops in onPause or on any manual time change.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.lunasolcallibrary.CelestialObjectRiseSet;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.moonfacts.model.Convert;
import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.MoonImages;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * OverviewFragment shows an overview of the sun and moon data.
 */
public class OverviewFragment extends UpdateableDateBrowserFragment {

    /**
     * updateFields and setCurrentTime treat this layout's visibility as the switch between
     * computing sun and moon data.
     */
    private LinearLayout	mSunLayout;
    private LinearLayout	mMoonLayout;
    private TextView		mMoonriseView;
    private ImageView		mMoonriseImageView;
    private TextView		mMoonriseAzimuthValueView;
    /**
     * The layout's original rise and set icons, kept so arrangeMoonRiseMoonSet can swap them
     * between the two image views and swap them back.
     */
    private Drawable		mMoonRiseDrawable;
    private TextView		mMoonsetView;
    private ImageView		mMoonsetImageView;
    private TextView		mMoonsetAzimuthValueView;
    private Drawable		mMoonSetDrawable;
    private TextView		mDetailedMoonphaseView;
    private TextView		mCurrentMoonphaseDateTimeView;
    private ImageView		mMoonphaseImageView;
    private TextView		mMoonAzimuthView;
    private TextView		mMoonAltitudeView;
    private TextView		mMoonDeclinationView;
    private TextView		mTimezoneNameView;
    private TextView		mTimeView;
    /**
     * Progress counts minutes since local midnight in the place's time zone, from 0 to 1439.
     */
    private SeekBar			mTimeSeekBar;
    private TextView		mLocationTextView;
    protected ImageButton	mGPSUpdateButton;

    private TextView		mSunriseView;
    private TextView		mSunriseAzimuthView;
    private TextView		mSunsetView;
    private TextView		mSunsetAzimuthView;
    private TextView		mSunAltitudeView;
    private TextView		mSunAzimuthView;
    private TextView		mSunRightAscensionView;
    private TextView		mSunDeclinationView;
    private TextView		mDayLengthView;
    private MoonPathPlotView mMoonPathPlotView;
    private SunPathPlotView mSunPathPlotView;

    // Sun bitmap
    private Bitmap	mSunBitmap;

    // Calculator objects
	private final CelestialCalculator mCelestialCalculator = new CelestialCalculator();

    // Update Timer
    protected boolean mUpdateTimerActive;
    /**
     * Created with no arguments, so it uses the looper of the thread that constructs the fragment,
     * and its posted tasks run on that thread and can update views.
     */
    private Handler mUpdateHandler = new android.os.Handler();
    /**
     * Each run resets mData to the present time on the selected date, refreshes every field, then
     * posts itself again 60 seconds later.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            OverviewFragment.this.updateCurrentTime();
            OverviewFragment.this.updateFields();
            // Reposting keeps the loop going until stopUpdateTimer removes the callback.
            mUpdateHandler.postDelayed(this, 60*1000);
        }
    };

    /**
     * Called by Android to create the UI
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState
    ) {
        // Inflate the layout container.
        View view = inflater.inflate(R.layout.fragment_overview, container, false);

        // Initialize views
        initViews(view);
        initAds(view);
        mSunPathPlotView = (SunPathPlotView) view.findViewById(R.id.sunPath);
        // Decoded once here and reused for every sun path plot.
        mSunBitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.sun_32);
        mSunriseView = (TextView) view.findViewById(R.id.SunriseValue);
        mSunriseAzimuthView = (TextView) view.findViewById(R.id.SunriseAzimuthValue);
        mSunsetView = (TextView) view.findViewById(R.id.SunsetValue);
        mSunsetAzimuthView = (TextView) view.findViewById(R.id.SunsetAzimuthValue);
        mDayLengthView = (TextView) view.findViewById(R.id.DayLengthValue);
        mSunAltitudeView = (TextView) view.findViewById(R.id.textViewSunAltitudeValue);
        mSunAzimuthView = (TextView) view.findViewById(R.id.textViewSunAzimuthValue);
        mSunRightAscensionView = (TextView) view.findViewById(R.id.textViewSunRightAscensionValue);
        mSunDeclinationView = (TextView) view.findViewById(R.id.textViewSunDeclinationValue);
        mMoonPathPlotView = (MoonPathPlotView) view.findViewById(R.id.moonPath);
        mMoonriseView = (TextView) view.findViewById(R.id.MoonriseValue);
        mMoonriseAzimuthValueView = (TextView) view.findViewById(R.id.MoonriseAzimuthValue);
        mMoonriseImageView = (ImageView) view.findViewById(R.id.MoonriseImage);
        mMoonsetView = (TextView) view.findViewById(R.id.MoonsetValue);
        mMoonsetAzimuthValueView = (TextView) view.findViewById(R.id.MoonsetAzimuthValue);
        mMoonsetImageView = (ImageView) view.findViewById(R.id.MoonsetImage);
        mDetailedMoonphaseView = (TextView) view.findViewById(R.id.DetailedMoonphaseValue);
        mMoonphaseImageView = (ImageView) view.findViewById(R.id.MoonImage);
        // Read after the image views are found, so these are the icons the layout itself supplies.
        mMoonRiseDrawable = mMoonriseImageView.getDrawable();
        mMoonSetDrawable = mMoonsetImageView.getDrawable();
        mCurrentMoonphaseDateTimeView = (TextView) view.findViewById(R.id.CurrentMoonphaseDateTimeView);
        mMoonAltitudeView = (TextView) view.findViewById(R.id.textViewMoonAltitudeValue);
        mMoonAzimuthView = (TextView) view.findViewById(R.id.textViewMoonAzimuthValue);
        mMoonDeclinationView = (TextView) view.findViewById(R.id.textViewMoonDeclinationValue);
        mTimeView = (TextView) view.findViewById(R.id.textViewTime);
        ImageButton prevTimeImageButton = (ImageButton)view.findViewById(R.id.prevTimeImageButton);
        ImageButton nextTimeImageButton = (ImageButton)view.findViewById(R.id.nextTimeImageButton);
        this.mTimeSeekBar = (SeekBar)view.findViewById(R.id.seekBarTime);
        // 24*60-1 = 1439 gives one position per minute of the day: 0 is 00:00 and 1439 is 23:59.
        this.mTimeSeekBar.setMax(24*60-1);

        mGPSUpdateButton = (ImageButton)view.findViewById(R.id.GPSUpdateButton);

        Button openMapButton = (Button)view.findViewById(R.id.OpenMapButton);
        mLocationTextView = (TextView)view.findViewById(R.id.LocationText);
        mTimezoneNameView = (TextView)view.findViewById(R.id.TimezoneName);

        this.mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not used
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used
            }
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // setProgress calls from UpdateSeekBars also reach this listener with fromUser
                // false; skipping them stops a programmatic update from setting the time again.
                if (fromUser) {
                    // Example: progress 754 gives hour 754/60 = 12 and minute 754 - 720 = 34, so
                    // 12:34.
                    int hour = progress / 60;
                    OverviewFragment.this.setCurrentTime(hour, progress - hour * 60);
                }
            }
        });

        //Create RepeatListener which listens for repeat events on a button
        RepeatListener prevTimeRepeatListener = new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
        	public void onClick(View view) {
                // Each click or repeat moves the time back by one minute.
                OverviewFragment.this.updateCurrentTime(-1);
            }
        });
        prevTimeImageButton.setOnTouchListener(prevTimeRepeatListener);
		
        //Create RepeatListener which listens for repeat events on a button
        RepeatListener nextTimeRepeatListener = new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
        	public void onClick(View view) {
                // Each click or repeat moves the time forward by one minute.
                OverviewFragment.this.updateCurrentTime(1);
            }
        });
        nextTimeImageButton.setOnTouchListener(nextTimeRepeatListener);

        this.mGPSUpdateButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
                // With GPS already started, a press only refreshes the location text once a valid
                // fix exists; before GPS starts it shows the waiting message, clears the zone name
                // and asks MainActivity to start it.
                if(mData.hasStartedGPS())
                {
                    if(mData.hasValidPosition())
                    	UpdateLocation();
                }
                else {
	    			mLocationTextView.setText(OverviewFragment.this.getResources().getString(R.string.gettingLocationGPS));
	    			mTimezoneNameView.setText("");
	    			((MainActivity)getActivity()).updateGPSLocation();
                }
    		}});

        // findViewById returns null when the inflated layout has no view with this id, so the map
        // button is optional.
        if(openMapButton != null) {
	        // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
	        if (!Helpers.hasGooglePlayServices(getContext())) {
	        	openMapButton.setVisibility(View.INVISIBLE);
            } else {
	        	openMapButton.setOnClickListener(new View.OnClickListener() {
	        		@Override
					public void onClick(View v) {
	                	getActivity().startActivity(new Intent(OverviewFragment.this.getActivity(), MapActivity.class));
	        		}});
            }
        }

        mMoonLayout = (LinearLayout) view.findViewById(R.id.MoonLayout);
        ImageView moonToggleView = (ImageView)view.findViewById(R.id.MoonToggle);
        mSunLayout = (LinearLayout) view.findViewById(R.id.SunLayout);
        ImageView sunToggleView = (ImageView)view.findViewById(R.id.SunToggle);

        // Without the pro version both toggles are hidden and the sun and moon layouts keep the
        // visibility set in the layout file.
        boolean isProVersion = ((MoonFactsApp) getActivity().getApplication()).isProVersion();
        if(isProVersion)
        {
        	moonToggleView.setVisibility(View.VISIBLE);
        	moonToggleView.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
                    // The visibility change must come before updateFields, which reads the sun
                    // layout's visibility to decide what to compute.
                    mData.setShowSunOverview(false);
        			mMoonLayout.setVisibility(View.VISIBLE);
        			mSunLayout.setVisibility(View.GONE);
        			updateFields();
        		}});

        	sunToggleView.setVisibility(View.VISIBLE);
        	sunToggleView.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
                    // Storing the choice in mData lets the next onCreateView restore it below.
                    mData.setShowSunOverview(true);
        			mSunLayout.setVisibility(View.VISIBLE);
        			mMoonLayout.setVisibility(View.GONE);
        			updateFields();
        		}});

            // Restores the stored sun/moon choice each time the view is created.
            if(mData.showSunOverview())
            {
        		mSunLayout.setVisibility(View.VISIBLE);
        		mMoonLayout.setVisibility(View.GONE);
            } else {
        		mMoonLayout.setVisibility(View.VISIBLE);
        		mSunLayout.setVisibility(View.GONE);
            }
        }
        else
        {
        	moonToggleView.setVisibility(View.GONE);
        	sunToggleView.setVisibility(View.GONE);
        }
        
        return view;
    }

    /**
     * Shifts the shared UTC time by minutesToAdd. It stops the minute timer so the next tick
     * cannot overwrite the change, marks the time as changed, and recalculates mData before the
     * fields and the time label are redrawn.
     */
    private void updateCurrentTime(int minutesToAdd) {
        stopUpdateTimer();
        // Calendar.add carries into the hour and the date, so 10:00 minus one minute becomes
        // 09:59.
        mData.getCurrentTimeUTC().add(Calendar.MINUTE, minutesToAdd);
    	this.mData.setTimeChanged(true);
        // Recalculating first lets updateFields show rise/set values that match the new time.
        mData.doCalc();
    	updateFields();
    	updateTimeField();
    }

    /**
     * With no valid position, only "-" placeholders are written for the visible body. Otherwise it
     * runs data, path, location and seek bars in order, and the path step stores the UTC time that
     * UpdateSeekBars then displays. It returns early until both mData and the views exist.
     */
    @Override
    public void updateFields() {
    	// Nothing to update until the data and views exist
        if(mData == null || mMoonriseView == null) return;

        // Decided once, so the data and the path always refer to the same body.
        boolean showSun = mSunLayout.getVisibility() == View.VISIBLE;
        if(!mData.hasValidPosition())
        {
        	// The GPS waiting message replaces the location text only after GPS has started;
        	// otherwise that label is left unchanged.
        	if(mData.hasStartedGPS())
        	{
                this.mLocationTextView.setText(this.getResources().getString(R.string.gettingLocationGPS));
                this.mTimezoneNameView.setText("");
        	}
        	if(showSun)
        	{
        		mSunriseView.setText("-");
        		mSunsetView.setText("-");
        		mDayLengthView.setText("-");
        	}
        	else
        	{
	            this.mMoonriseView.setText("-");
	            this.mMoonsetView.setText("-");
	            this.mDetailedMoonphaseView.setText("-");
        	}
        }
        else
        {
            if(showSun)
            	UpdateSunData();
            else
            	UpdateMoonData();
            
            if(showSun)
            	UpdateSunPath();
            else
            	UpdateMoonPath();

            UpdateLocation();
    	    
    		// Must follow the path update, which sets the time the seek bar and the time label
    		// show.
    		UpdateSeekBars();
        }
    }

    /**
     * Fills moonrise and moonset with their azimuths, the phase text and image, and the date and
     * time of an exact full or new moon. Times use the device's 12/24-hour format in the place's
     * time zone.
     */
    private void UpdateMoonData() {
        final MoonFactsApp app = (MoonFactsApp) getActivity().getApplication();
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(app.getApplicationContext());
        timeFormatter.setTimeZone(mData.getPlace().getTimezone());
        // An invalid moonrise shows "-" and its azimuth is cleared, as below for moonset.
        this.mMoonriseView.setText(formatTime(timeFormatter, mData.isMoonriseValid(), mData.getMoonrise()));
        this.mMoonriseAzimuthValueView.setText(mData.isMoonriseValid() ? mData.getMoonriseAzimuth() : "");
        this.mMoonsetView.setText(formatTime(timeFormatter, mData.isMoonsetValid(), mData.getMoonset()));
        this.mMoonsetAzimuthValueView.setText(mData.isMoonsetValid() ? mData.getMoonsetAzimuth() : "");

        // The format gives the phase name, then the age to one decimal and the percent as an
        // integer; for example, age 10.43 and 78 percent render as "(10.4d/78%)", and "%%" prints
        // the literal percent sign.
        String moonPhaseString = this.getString(Convert.moonPhaseIdx2StringResId(mData.getMoonPhaseIdx(), true));
		this.mDetailedMoonphaseView.setText(String.format(Locale.getDefault(), "%s (%.1fd/%d%%)",
				moonPhaseString, mData.getMoonAge(), mData.getMoonPhasePercent()));

        MoonImages.setMoonPhaseImage(this.getActivity(), this.mMoonphaseImageView, mData.getMoonAge(),
        		mData.northernHemisphere());
        
        // Show moonrise/set, whichever is first
        boolean moonriseFirst = isBefore(mData.isMoonriseValid(), mData.getMoonrise(), mData.isMoonsetValid(), mData.getMoonset());
        // Must run after the four rise/set texts are set, because it reads them back from the
        // views in order to swap them.
        arrangeMoonRiseMoonSet(moonriseFirst);
        
        // Dates use the java.text default style in the place's zone, while times use the device's
        // time format.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.DEFAULT);
        dateFormatter.setTimeZone(mData.getPlace().getTimezone());
        String dateTimeStr = "";
        // An exact date and time is shown only on a full moon or new moon day, and only if that
        // event is known; otherwise the label is cleared.
        if(mData.isFullMoon())
        {
            // Show date time of full moon
            Calendar dt = mData.getCurrentFullMoon();
            if(dt != null)
                dateTimeStr = dateFormatter.format(dt.getTime()) + " " + 
                          timeFormatter.format(dt.getTime());
        }
        else if(mData.isNewMoon())
        {
            // Show date time of new moon
            Calendar dt = mData.getCurrentNewMoon();
            if(dt != null)
                dateTimeStr = dateFormatter.format(dt.getTime()) + " " + 
                              timeFormatter.format(dt.getTime());
        }
        this.mCurrentMoonphaseDateTimeView.setText(dateTimeStr);
    }

    /**
     * Puts the earlier event in the first row. When the set comes first, the texts already in the
     * rise and set views, and their azimuths, are exchanged and the icons swapped, so the
     * mMoonrise views then hold set data. When rise comes first, the texts stay as filled and the
     * icons are reset, which undoes an earlier icon swap.
     */
    protected void arrangeMoonRiseMoonSet(boolean moonriseFirst) {
		CharSequence sriseTime = this.mMoonriseView.getText();
		CharSequence ssetTime = this.mMoonsetView.getText();
		CharSequence sriseAz = this.mMoonriseAzimuthValueView.getText();
		CharSequence ssetAz = this.mMoonsetAzimuthValueView.getText();
        if(moonriseFirst)
        {
        	this.mMoonriseImageView.setImageDrawable(mMoonRiseDrawable);
        	this.mMoonsetImageView.setImageDrawable(mMoonSetDrawable);
        }
        else
        {
        	this.mMoonriseImageView.setImageDrawable(mMoonSetDrawable);
        	this.mMoonsetImageView.setImageDrawable(mMoonRiseDrawable);
    		this.mMoonriseView.setText(ssetTime);
    		this.mMoonsetView.setText(sriseTime);
    		this.mMoonriseAzimuthValueView.setText(ssetAz);
    		this.mMoonsetAzimuthValueView.setText(sriseAz);
        }
	}

	/**
	 * Orders two events when either may be missing: rise counts as first when only rise is valid
	 * or when neither is; set counts as first when only set is valid; otherwise the two times are
	 * compared. Example: no valid rise and a set at 04:10 gives false, so the set row is shown
	 * first.
	 */
	protected boolean isBefore(boolean sriseValid, Calendar srise,
			boolean ssetValid, Calendar sset) {
    	boolean moonriseFirst;
		if(!sriseValid)
        {
			moonriseFirst = !ssetValid;
        }
        else if(!ssetValid)
        {
        	moonriseFirst = true;
        }
        else
        {
        	moonriseFirst = srise.before(sset);
        }
		return moonriseFirst;
	}

	/**
	 * An invalid time gives "-", matching the placeholders used when there is no position; time is
	 * not read in that case.
	 */
	public static String formatTime(DateFormat timeFormatter,
			boolean valid, Calendar time) {
    	String timeStr;
    	if(valid)
    	{
    		timeStr = timeFormatter.format(time.getTime());
        }
    	else
    		timeStr = "-";
		return timeStr;
	}

	/**
	 * Sets mData's time to the selected date at a time of day, shows the moon's position at that
	 * moment, then plots the day's path with a scaled moon image. The time of day comes from the
	 * stored UTC time once the user has changed it, otherwise from the present clock in the
	 * place's zone. Example: selected date the 5th and a manual 21:30 give 21:30 local on the 5th,
	 * converted to UTC.
	 */
	private void UpdateMoonPath() {
    	// Adjust current time to selected day
    	Calendar selectedDateAndTime = (Calendar) mData.getCurrentDate().clone();
    	Calendar selectedTimeInTimeZone;
		if(mData.isTimeChanged())
    		selectedTimeInTimeZone = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        else
	        // Use the current time in the selected time zone
	    	selectedTimeInTimeZone = Calendar.getInstance(mData.getPlace().getTimezone());

    	// Adjust date and keep time
    	selectedDateAndTime.set(Calendar.HOUR_OF_DAY, selectedTimeInTimeZone.get(Calendar.HOUR_OF_DAY));
    	// Only hour and minute are replaced; the date fields come from the selected date.
    	selectedDateAndTime.set(Calendar.MINUTE, selectedTimeInTimeZone.get(Calendar.MINUTE));

    	// Convert the selected time in selected time zone back to UTC
    	Calendar selectedTimeInUTC = mData.selected2utcTz(selectedDateAndTime);
    	// Everything after this, including UpdateSeekBars later, reads this stored time.
    	this.mData.setCurrentTimeUTC(selectedTimeInUTC);
        
		// Celestial object data:
		Place place = mData.getPlace();
		final double lat = place.getLatitude();
		final double lon = place.getLongitude();

		// Moon position
        CelestialObjectPosition moonPos = this.mCelestialCalculator.calcMoonCelestialObjectPosition(this.mData.getCurrentTimeUTC(), lat, lon);
		// The default locale may use a comma as the decimal separator, e.g. "123,4°".
		this.mMoonAzimuthView.setText(String.format(Locale.getDefault(), "%.1f°", moonPos.azimuth));
		this.mMoonAltitudeView.setText(String.format(Locale.getDefault(), "%.1f°", moonPos.altitude));
		this.mMoonDeclinationView.setText(String.format(Locale.getDefault(), "%.1f°", moonPos.decl));

        MoonImages.ImageSize size = MoonImages.ImageSize.MEDIUM;
        Activity activity = this.getActivity();
        // getActivity returns null once the fragment is detached; the image and the plot are then
        // skipped, although the position texts above were already set.
        if(activity != null)
        {
            Bitmap moonBitmap = MoonImages.moonAge2Bitmap(activity.getResources(), mData.getMoonAge());

            // Scale bitmap to screen size
            Matrix matrix = new Matrix();
        	// Converts the medium image size from dp to pixels for the screen density.
        	float scaledSize = TypedValue.applyDimension(
        			TypedValue.COMPLEX_UNIT_DIP, MoonImages.imageSizeToFloat(size), activity.getResources().getDisplayMetrics());
            RectF src = new RectF(0,0,moonBitmap.getWidth(),moonBitmap.getHeight());
        	RectF dest = new RectF(0,0,scaledSize,scaledSize);
        	// CENTER keeps the aspect ratio and fits the larger side into the square.
        	matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);

            // The rotation is applied after the scaling; createBitmap then shifts the result so
            // that it starts at 0,0.
            if(!mData.northernHemisphere()) {
            	// Rotate bitmap by 180° if southern hemisphere
            	matrix.postRotate(180);
            }
            
            // Passing true enables filtering, which smooths the scaled image.
            moonBitmap = Bitmap.createBitmap(moonBitmap, 0, 0, moonBitmap.getWidth(), moonBitmap.getHeight(), matrix, true);

            // A copy of the selected date with hour, minute and second set to 0 in the zone looked
            // up by this string; it is passed as the day for the rise/set calculation.
            Calendar calDate = (Calendar) selectedDateAndTime.clone();
            calDate.setTimeZone(ZoneInfoDB.getZoneInfoDB().getTimeZone("UTC "));
            calDate.set(Calendar.HOUR_OF_DAY, 0);
            calDate.set(Calendar.MINUTE, 0);
            calDate.set(Calendar.SECOND, 0);

            CelestialObjectRiseSet moonRiseSet = this.mCelestialCalculator.calcMoonRiseSet(calDate, 0, lat, lon);
	        this.mMoonPathPlotView.plotPath(
	        		this.mData.getCurrentTimeUTC(),
	        		moonRiseSet,
	        		moonPos,
	        		place.getLatitude(), place.getLongitude(), moonBitmap);
        }
	}

	/**
	 * Sets only rise, set, their azimuths and the day length; the position values come from
	 * UpdateSunPath.
	 */
	private void UpdateSunData() {
        final MoonFactsApp app = (MoonFactsApp) getActivity().getApplication();
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(app.getApplicationContext());
        timeFormatter.setTimeZone(mData.getPlace().getTimezone());
        this.mSunriseView.setText(TimeFormatter.formatTime(timeFormatter, mData.isSunriseValid(), mData.getSunrise()));
        this.mSunriseAzimuthView.setText(mData.isSunriseValid() ? mData.getSunriseAzimuth() : "");
        this.mSunsetView.setText(TimeFormatter.formatTime(timeFormatter, mData.isSunsetValid(), mData.getSunset()));
        this.mSunsetAzimuthView.setText(mData.isSunsetValid() ? mData.getSunsetAzimuth() : "");
        this.mDayLengthView.setText(mData.getDayLength());
	}

	/**
	 * Rebuilds the time in the same way as UpdateMoonPath, shows the sun's azimuth, altitude,
	 * right ascension and declination, then plots the day's path with mSunBitmap, which is neither
	 * scaled nor rotated here.
	 */
	private void UpdateSunPath() {
    	// Adjust current time to selected day
    	Calendar selectedDateAndTime = (Calendar) mData.getCurrentDate().clone();
    	Calendar selectedTimeInTimeZone;
		if(mData.isTimeChanged())
    		selectedTimeInTimeZone = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        else
	        // Use the current time in the selected time zone
	    	selectedTimeInTimeZone = Calendar.getInstance(mData.getPlace().getTimezone());

    	// Adjust date and keep time
    	selectedDateAndTime.set(Calendar.HOUR_OF_DAY, selectedTimeInTimeZone.get(Calendar.HOUR_OF_DAY));
    	selectedDateAndTime.set(Calendar.MINUTE, selectedTimeInTimeZone.get(Calendar.MINUTE));

    	// Convert the selected time in selected time zone back to UTC
    	Calendar selectedTimeInUTC = mData.selected2utcTz(selectedDateAndTime);
    	this.mData.setCurrentTimeUTC(selectedTimeInUTC);
        
		// Celestial object data:
		Place place = mData.getPlace();
		final double lat = place.getLatitude();
		final double lon = place.getLongitude();
		
		// Sun position
        CelestialObjectPosition sunPos = this.mCelestialCalculator.calcSunCelestialObjectPosition(this.mData.getCurrentTimeUTC(), lat, lon);
		this.mSunAzimuthView.setText(String.format(Locale.getDefault(), "%.1f°", sunPos.azimuth));
		this.mSunAltitudeView.setText(String.format(Locale.getDefault(), "%.1f°", sunPos.altitude));
		this.mSunRightAscensionView.setText(String.format(Locale.getDefault(), "%.1f°", sunPos.ra));
		this.mSunDeclinationView.setText(String.format(Locale.getDefault(), "%.1f°", sunPos.decl));

        // Day start for calcSunRiseSet, built the same way as in UpdateMoonPath.
        Calendar calDate = (Calendar) selectedDateAndTime.clone();
        calDate.setTimeZone(ZoneInfoDB.getZoneInfoDB().getTimeZone("UTC "));
        calDate.set(Calendar.HOUR_OF_DAY, 0);
        calDate.set(Calendar.MINUTE, 0);
        calDate.set(Calendar.SECOND, 0);

        CelestialObjectRiseSet sunRiseSet = this.mCelestialCalculator.calcSunRiseSet(calDate, lat, lon);
        this.mSunPathPlotView.plotPath(
        		this.mData.getCurrentTimeUTC(),
        		sunRiseSet,
        		sunPos,
        		place.getLatitude(), place.getLongitude(), mSunBitmap);
	}

	/**
	 * Picks the location label in this order: the place name, the formatted current location,
	 * lat/lon when a position exists, the GPS waiting text when the source is GPS, and otherwise
	 * empty.
	 */
	private void UpdateLocation() {
        final MoonFactsApp app = (MoonFactsApp) this.getActivity().getApplication();
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(app.getApplicationContext());
        timeFormatter.setTimeZone(mData.getPlace().getTimezone());

        Place place = mData.getPlace();
		String placeName = place.getName();
		// place.getName() must not be null here, because length() is called on it.
		if(placeName.length() == 0)
			placeName = mData.getFormattedCurrentLocation();
		
        String latLonString = mData.getFormattedCurrentLatLon();
        
		if(placeName.length() > 0)
				this.mLocationTextView.setText(placeName);
		else if(mData.hasValidPosition())
			this.mLocationTextView.setText(latLonString);
        else if(mData.getCurrentLocationSource() == LocationSource.GPS_RECEIVER)
	        this.mLocationTextView.setText(R.string.gettingLocationGPS);
        else        		
	        this.mLocationTextView.setText("");
		
        // Show time zone
        TimeZone tz = mData.getPlace().getTimezone();
        if(tz != null)
        {
        	// Daylight saving is judged at the selected date, so a summer date shows the summer
        	// abbreviation even when viewed in winter. If the zone is null, the previous name
        	// stays.
        	boolean isDST = tz.inDaylightTime(mData.getCurrentDate().getTime());
        	String strDisplayName = tz.getDisplayName(isDST, TimeZone.SHORT);
        	this.mTimezoneNameView.setText(strDisplayName);
        }
	}

	private void UpdateSeekBars() {
    	UpdateDateSeekBar();

        // Update current time seek bar and time text by (re)calculating it
        Calendar dt = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        // Example: 14:25 local gives 14*60+25 = 865.
        int minutes = dt.get(Calendar.HOUR_OF_DAY) * 60 + dt.get(Calendar.MINUTE);
        // This fires the seek bar listener with fromUser false, so the time is not set a second
        // time.
        this.mTimeSeekBar.setProgress(minutes);

        updateTimeField();
	}

	/**
	 * Shows mData's UTC time in the place's zone; it always passes valid, so "-" never appears
	 * here.
	 */
	private void updateTimeField() {
        TimeZone tz = mData.getPlace().getTimezone();
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(this.getActivity().getApplication().getApplicationContext());
        timeFormatter.setTimeZone(tz);
        String timeStr = TimeFormatter.formatTime(timeFormatter, true, mData.getCurrentTimeUTC());
        this.mTimeView.setText(timeStr);
	}

	/**
	 * Sets the hours as an int from 00 - 23 and minutes as an int from 0 - 59.
	 */
	public void setCurrentTime(int hour, int minute){
        // As with the arrows, a chosen time stops the minute timer and counts as changed.
        stopUpdateTimer();
        // Marking the time as changed makes the path methods keep this time instead of the present
        // clock.
        this.mData.setTimeChanged(true);
        // Get current time in selected time zone
        Calendar dt = mData.utc2selectedTz(mData.getCurrentTimeUTC());
        
        // Modify time
        dt.set(Calendar.HOUR_OF_DAY, hour);
        dt.set(Calendar.MINUTE, minute);
        
        // Convert time back to UTC
        dt = mData.selected2utcTz(dt);
        mData.setCurrentTimeUTC(dt);
        
        // No doCalc or updateFields runs here, so only the path, the position values and the time
        // label change; rise/set texts stay as they were.
        boolean showSun = mSunLayout.getVisibility() == View.VISIBLE;
        if(showSun)
            UpdateSunPath();
        else
            UpdateMoonPath();
        
        updateTimeField();        
    }

    /**
     * Sets the current time in UTC to the present time on the selected date.
     */
    public void updateCurrentTime() {
        // Get current date
        Calendar selectedDateAndTime = (Calendar) mData.getCurrentDate().clone();

        // Get current time in current time zone
        Calendar selectedTimeInTimeZone = Calendar.getInstance(mData.getPlace().getTimezone());
        
        // Update time
        selectedDateAndTime.set(Calendar.HOUR_OF_DAY, selectedTimeInTimeZone.get(Calendar.HOUR_OF_DAY));
        // Seconds and milliseconds are left as they are in the date's clone.
        selectedDateAndTime.set(Calendar.MINUTE, selectedTimeInTimeZone.get(Calendar.MINUTE));
        
        // Convert time back to UTC
        selectedDateAndTime = mData.selected2utcTz(selectedDateAndTime);
        // Even if the time-changed flag is still set, the path methods read back this stored
        // value, so the present time is used either way.
        mData.setCurrentTimeUTC(selectedDateAndTime);
    }

    /**
     * Called when onResume() event is received.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Resuming restarts the minute updates, which then keep the present time.
        startUpdateTimer();
    }

    /**
     * Called when onPause() event is received.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops the minute task so it does not run while the fragment is paused.
        stopUpdateTimer();
    }

    @Override
    public void today() {
        // The timer's first run sets the present time and refreshes the fields.
        startUpdateTimer();
    }

    protected void startUpdateTimer() {
        // Install timer task which forces update every minute
        if(!mUpdateTimerActive) {
            // Example: at 10:15:42 the first run is posted 60 - 42 = 18 seconds later, at the turn
            // of the minute.
            Calendar cal = Calendar.getInstance();
            // Remove all callbacks which may exist from old calls to postDelayed()
            mUpdateHandler.removeCallbacks(mUpdateTimeTask);
            // Post another callback to update at the start of the next minute
            mUpdateHandler.postDelayed(mUpdateTimeTask, (60-cal.get(Calendar.SECOND))*1000);
            // The flag stops a second call from posting a second, parallel task chain;
            // stopUpdateTimer clears it.
            mUpdateTimerActive = true;
        }
    }

    protected void stopUpdateTimer() {
        // Removing when nothing is posted has no effect, so the time-change methods call this on
        // every change.
        mUpdateHandler.removeCallbacks(mUpdateTimeTask);
        mUpdateTimerActive = false;
    }
}
