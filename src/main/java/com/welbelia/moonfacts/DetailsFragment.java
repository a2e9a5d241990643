/*
 * Fills a details screen with sun data for the shared model's place and date. It shows rise, noon
 * and set times with offsets from now, angles, equation of time, declination, distance, day length
 * compared with yesterday and the surrounding solstices, twilight times, and up to three coming
 * solar eclipses. onCreateView inflates the layout once, caches every TextView, picks the system
 * time format and loads the solstice labels. updateFields then reads the inherited model and
 * rewrites the text, and noValidPosition blanks the main rows when the model has no valid
 * position. A free-version overlay with an upgrade button is shown or hidden on each update, and
 * the share methods pick sun or moon text by version.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.eclipse.SolarEclipse;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.Solstice;
import com.welbelia.moonfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The model mData, the ad view mAdView, initViews, initAds and UpdateDateSeekBar are not declared
 * here; they are used as members of the base class.
 */
public class DetailsFragment extends UpdateableDateBrowserFragment {

	private TextView mSunriseView;
	private TextView mSunriseOffsetView;
	private TextView mSunriseAzimuthView;
	private TextView mSunriseAltitudeView;

	private TextView mSunNoonView;
	private TextView mSunNoonOffsetView;
	private TextView mSunNoonAltitudeView;
	private TextView mSunNoonAzimuthView;

	private TextView mSunsetView;
	private TextView mSunsetOffsetView;
	private TextView mSunsetAzimuthView;
	private TextView mSunsetAltitudeView;

	private TextView mEquationOfTimeView;
	private TextView mDeclinationView;
	private TextView mDistanceView;

	private TextView mDayLengthView;
	private TextView mDayLengthYesterdayDiffView;
	private TextView mDayLengthLastSolsticeDiffLabelView;
	private TextView mDayLengthLastSolsticeDiffValueView;
	private TextView mDayLengthNextSolsticeDiffLabelView;
	private TextView mDayLengthNextSolsticeDiffValueView;

	private TextView mAstronomicalTwilightDawnView;
	private TextView mNauticalTwilightDawnView;
	private TextView mCivilTwilightDawnView;

	private TextView mAstronomicalTwilightDuskView;
	private TextView mNauticalTwilightDuskView;
	private TextView mCivilTwilightDuskView;

	private LocationBanner mLocationBanner;

	/**
	 * There are three slots because updateFields searches for one eclipse of each of three types,
	 * so the found list never exceeds the array length.
	 */
	private TextView[] mNextSolarEclipseDateViews = new TextView[3];
	private TextView[] mNextSolarEclipseTypeViews = new TextView[3];

	/**
	 * These localized labels are loaded in onCreateView so that updateFields can name the last and
	 * next solstice rows without further resource lookups.
	 */
	private String mWinterSolstice;
    private String mSummerSolstice;

	private View mFreeVersionOverlay;

	// formats the time according to users preferences
	DateFormat mTimeFormat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_details, container, false);

		initViews(view);
		initAds(view);

		TextView locationView = (TextView) view.findViewById(R.id.LocationText);
		TextView timezoneView = (TextView) view.findViewById(R.id.TimezoneName);
		// The banner keeps the same model reference and is refreshed at the start of each
		// updateFields call.
		mLocationBanner = new LocationBanner(locationView, timezoneView, mData);

		mSunriseView = (TextView) view.findViewById(R.id.DetailsSunriseValue);
		mSunriseOffsetView = (TextView) view.findViewById(R.id.DetailsSunriseOffsetValue);
		mSunriseAzimuthView = (TextView) view.findViewById(R.id.DetailsSunriseAzimuthValue);
		mSunriseAltitudeView = (TextView) view.findViewById(R.id.DetailsSunriseAltitudeValue);

		mSunNoonView = (TextView) view.findViewById(R.id.DetailsSolarNoonValue);
		mSunNoonOffsetView = (TextView) view.findViewById(R.id.DetailsSolarNoonOffsetValue);
		mSunNoonAltitudeView = (TextView) view.findViewById(R.id.DetailsSolarNoonAltitudeValue);
		mSunNoonAzimuthView = (TextView) view.findViewById(R.id.DetailsSolarNoonAzimuthValue);

		mSunsetView = (TextView) view.findViewById(R.id.DetailsSunsetValue);
		mSunsetOffsetView = (TextView) view.findViewById(R.id.DetailsSunsetOffsetValue);
		mSunsetAzimuthView = (TextView) view.findViewById(R.id.DetailsSunsetAzimuthValue);
		mSunsetAltitudeView = (TextView) view.findViewById(R.id.DetailsSunsetAltitudeValue);

		mEquationOfTimeView = (TextView) view.findViewById(R.id.DetailsEquationOfTimeValue);
		mDeclinationView = (TextView) view.findViewById(R.id.DetailsSunDeclinationValue);
		mDistanceView = (TextView) view.findViewById(R.id.DetailsDistanceValue);
		mDayLengthView = (TextView) view.findViewById(R.id.DetailsDayLengthValue);

		mDayLengthYesterdayDiffView = (TextView) view.findViewById(R.id.DetailsDayLengthDiffValue);
		mDayLengthLastSolsticeDiffLabelView = (TextView) view.findViewById(R.id.DetailsDayLengthLastSolsticeDiffLabel);
		mDayLengthLastSolsticeDiffValueView = (TextView) view.findViewById(R.id.DetailsDayLengthLastSolsticeDiffValue);
		mDayLengthNextSolsticeDiffLabelView = (TextView) view.findViewById(R.id.DetailsDayLengthNextSolsticeDiffLabel);
		mDayLengthNextSolsticeDiffValueView = (TextView) view.findViewById(R.id.DetailsDayLengthNextSolsticeDiffValue);

		mAstronomicalTwilightDawnView = (TextView) view.findViewById(R.id.AstronomicalTwilightDawnValue);
		mNauticalTwilightDawnView = (TextView) view.findViewById(R.id.NauticalTwilightDawnValue);
		mCivilTwilightDawnView = (TextView) view.findViewById(R.id.CivilTwilightDawnValue);

		mAstronomicalTwilightDuskView = (TextView) view.findViewById(R.id.AstronomicalTwilightDuskValue);
		mNauticalTwilightDuskView = (TextView) view.findViewById(R.id.NauticalTwilightDuskValue);
		mCivilTwilightDuskView = (TextView) view.findViewById(R.id.CivilTwilightDuskValue);
 
		mNextSolarEclipseDateViews[0] = (TextView) view.findViewById(R.id.DetailsNextSolarEclipseDate1);
		mNextSolarEclipseTypeViews[0] = (TextView) view.findViewById(R.id.DetailsNextSolarEclipseType1);
		mNextSolarEclipseDateViews[1] = (TextView) view.findViewById(R.id.DetailsNextSolarEclipseDate2);
		mNextSolarEclipseTypeViews[1] = (TextView) view.findViewById(R.id.DetailsNextSolarEclipseType2);
		mNextSolarEclipseDateViews[2] = (TextView) view.findViewById(R.id.DetailsNextSolarEclipseDate3);
		mNextSolarEclipseTypeViews[2] = (TextView) view.findViewById(R.id.DetailsNextSolarEclipseType3);

		// Both altitude fields start at 0.0 formatted in the default locale, so the decimal
		// separator follows the device locale until updateFields overwrites them.
		mSunriseAltitudeView.setText(String.format(Locale.getDefault(), "%.1f°", 0.0));
		mSunsetAltitudeView.setText(String.format(Locale.getDefault(), "%.1f°", 0.0));

		mFreeVersionOverlay = view.findViewById(R.id.FreeVersionOverlay);
		Button upgradeButton = (Button) view.findViewById(R.id.upgradeButton);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Activity activity = getActivity();
				// getActivity is null once the fragment is detached, so a late click then does
				// nothing instead of starting the upgrade screen.
				if (activity != null)
					activity.startActivity(new Intent(getActivity(), UpgradeActivity.class));
			}
		});

		Activity activity = getActivity();
		if (activity != null)
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext()); // use the system preferences for the time format

		mWinterSolstice = getString(R.string.winterSolstice);
		mSummerSolstice = getString(R.string.summerSolstice);

		return view;
	}

	@Override
	public void updateFields() {
		// The banner and the seek bar are updated before the model and position checks below, so
		// they refresh even when the rest of the screen is blanked or skipped.
		mLocationBanner.update(getActivity());
		UpdateDateSeekBar();

		Activity activity = getActivity();
		// The overlay is hidden only for the pro version. A detached fragment (null activity)
		// falls into the free branch, which shows the overlay and hides the ad view.
		if(activity != null && ((MoonFactsApp)activity.getApplication()).isProVersion()) {
			mFreeVersionOverlay.setVisibility(View.GONE);
		} else {
			mFreeVersionOverlay.setVisibility(View.VISIBLE);
			mAdView.setVisibility(View.GONE);
		}

		// mSunriseView is null until onCreateView has run, so an early refresh returns here
		// without touching any view.
		if (mData == null || mSunriseView == null)
			return;

		// noValidPosition does not touch the distance, solstice or eclipse rows, so those keep
		// whatever text they last had.
		if (!mData.hasValidPosition()) {
			noValidPosition();
			return;
		}

		// Setting the zone makes every time below read as local time at the selected place rather
		// than in the device's zone.
		mTimeFormat.setTimeZone(mData.getPlace().getTimezone());
		// The single "now" taken here is the reference for all three offset fields, so the offsets
		// agree with one another.
		Calendar time = Calendar.getInstance();

		mSunriseView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunriseValid(), mData.getSunrise()));
		mSunriseOffsetView.setText(mData.isSunriseValid() ? TimeFormatter.timeOffset(mData.getSunrise(), time) : "-");
		mSunriseAzimuthView.setText(mData.isSunriseValid() ? mData.getSunriseAzimuth() : "-");
		// When sunrise is valid the altitude is shown as the fixed text -0.8°, whereas the noon
		// altitude below comes from the model.
		mSunriseAltitudeView.setText(mData.isSunriseValid() ? "-0.8°" : "-");

		mSunNoonView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunNoonValid(), mData.getSunNoon()));
		mSunNoonOffsetView.setText(mData.isSunNoonValid() ? TimeFormatter.timeOffset(mData.getSunNoon(), time) : "-");
		mSunNoonAltitudeView.setText(mData.isSunNoonValid() ? mData.getSunnoonAltitude() : "-");
		mSunNoonAzimuthView.setText(mData.isSunNoonValid() ? mData.getSunnoonAzimuth() : "-");

		mSunsetView.setText(TimeFormatter.formatTime(mTimeFormat, mData.isSunsetValid(), mData.getSunset()));
		mSunsetOffsetView.setText(mData.isSunsetValid() ? TimeFormatter.timeOffset(mData.getSunset(), time) : "-");
		mSunsetAzimuthView.setText(mData.isSunsetValid() ? mData.getSunsetAzimuth() : "-");
		mSunsetAltitudeView.setText(mData.isSunsetValid() ? "-0.8°" : "-");

		mEquationOfTimeView.setText(mData.getEquationOfTime());
		mDeclinationView.setText(mData.getSunDeclination());
		mDistanceView.setText(mData.getSunDistance());
		mDayLengthView.setText(mData.getDayLength());
		mDayLengthYesterdayDiffView.setText(mData.getDayLengthDiffString());

		Solstice lastSolstice = mData.calcLastSolstice();
		// The label follows the type of the solstice found. The value is the day-length difference
		// between that solstice date and the model's current date.
		mDayLengthLastSolsticeDiffLabelView.setText((lastSolstice.isWinter) ? mWinterSolstice : mSummerSolstice);
		mDayLengthLastSolsticeDiffValueView.setText(mData.getDayLengthDiffString(lastSolstice.solsticeDate, mData.getCurrentDate()));

		Solstice nextSolstice = mData.calcNextSolstice();
		mDayLengthNextSolsticeDiffLabelView.setText((nextSolstice.isWinter) ? mWinterSolstice : mSummerSolstice);
		mDayLengthNextSolsticeDiffValueView.setText(mData.getDayLengthDiffString(nextSolstice.solsticeDate, mData.getCurrentDate()));

		// Dawn and dusk of each twilight kind share one validity flag, so both show "-" together.
		mAstronomicalTwilightDawnView.setText(mData.isAstronomicalTwilightValid() ? mTimeFormat.format(mData.getAstronomicalTwilightStart().getTime()) : "-");
		mNauticalTwilightDawnView.setText(mData.isNauticalTwilightValid() ? mTimeFormat.format(mData.getNauticalTwilightStart().getTime()) : "-");
		mCivilTwilightDawnView.setText(mData.isCivilTwilightValid() ? mTimeFormat.format(mData.getCivilTwilightStart().getTime()) : "-");

		mAstronomicalTwilightDuskView.setText(mData.isAstronomicalTwilightValid() ? mTimeFormat.format(mData.getAstronomicalTwilightEnd().getTime()) : "-");
		mNauticalTwilightDuskView.setText(mData.isNauticalTwilightValid() ? mTimeFormat.format(mData.getNauticalTwilightEnd().getTime()) : "-");
		mCivilTwilightDuskView.setText(mData.isCivilTwilightValid() ? mTimeFormat.format(mData.getCivilTwilightEnd().getTime()) : "-");

		Place place = mData.getPlace();

		// The date part uses the default locale's full style in the place's zone, and the appended
		// time uses mTimeFormat, which was already set to the same zone.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		dateFormat.setTimeZone(place.getTimezone());

		// The model's date is cloned so that stepping back one day does not shift the date the
		// rest of the screen shows.
		Calendar cal = (Calendar) mData.getCurrentDate().clone();
		cal.add(Calendar.DAY_OF_MONTH, -1); // start calculation from yesterday

		// Each type contributes at most one eclipse, and a null result is dropped. Sorting by
		// maximum-eclipse time puts the nearest event first: a partial eclipse found before a
		// total one lands in slot 0.
		List<SolarEclipse> eclipses = new ArrayList<>();
		calcSolarEclipse(eclipses, place.getLatitude(), place.getLongitude(), cal, SolarEclipse.Type.ANNULAR);
		calcSolarEclipse(eclipses, place.getLatitude(), place.getLongitude(), cal, SolarEclipse.Type.PARTIAL);
		calcSolarEclipse(eclipses, place.getLatitude(), place.getLongitude(), cal, SolarEclipse.Type.TOTAL);
		Collections.sort(eclipses, new Comparator<SolarEclipse>() {
			@Override
			public int compare(SolarEclipse lhs, SolarEclipse rhs) {
				return lhs.getMaximumEclipse().compareTo(rhs.getMaximumEclipse());
			}
		});

   		// Slots beyond the number of eclipses found are emptied.
   		int numEclipses = 0;
		// numEclipses is both the loop's slot index and the count, so after the loop it marks the
		// first unused slot.
		for (SolarEclipse eclipse : eclipses) {

			String dateStr = dateFormat.format(eclipse.getMaximumEclipse().getTime()) + " " + Helpers.formatTime(mTimeFormat, eclipse.getMaximumEclipse());
			String type = eclipseType2String(eclipse.getType());

			mNextSolarEclipseDateViews[numEclipses].setText(dateStr);
			mNextSolarEclipseTypeViews[numEclipses].setText(type);

			numEclipses++;
		}
		// If, for example, two eclipses are found, slot 2 is cleared so that text from an earlier
		// date does not remain.
		for (; numEclipses < 3; numEclipses++) {
			mNextSolarEclipseDateViews[numEclipses].setText("");
			mNextSolarEclipseTypeViews[numEclipses].setText("");
		}
	}

	/**
	 * Sets each sun time, angle, equation-of-time, declination, day-length and twilight field to
	 * "-".
	 */
	protected void noValidPosition(){
		mSunriseView.setText("-");
		mSunriseOffsetView.setText("-");
		mSunriseAzimuthView.setText("-");
		mSunriseAltitudeView.setText("-");

		mSunNoonView.setText("-");
		mSunNoonOffsetView.setText("-");
		mSunNoonAltitudeView.setText("-");
		mSunNoonAzimuthView.setText("-");

		mSunsetView.setText("-");
		mSunsetOffsetView.setText("-");
		mSunsetAzimuthView.setText("-");
		mSunsetAltitudeView.setText("-");

		mEquationOfTimeView.setText("-");
		mDeclinationView.setText("-");

		mDayLengthView.setText("-");
		mDayLengthYesterdayDiffView.setText("-");

		mAstronomicalTwilightDawnView.setText("-");
		mNauticalTwilightDawnView.setText("-");
		mCivilTwilightDawnView.setText("-");

		mAstronomicalTwilightDuskView.setText("-");
		mNauticalTwilightDuskView.setText("-");
		mCivilTwilightDuskView.setText("-");
	}

	@Override
	public String getEmailTitle() {
		// The pro version shares sun text and the free version shares moon text, the same split
		// used for the body of the message.
		return mData.isProVersion() ? mData.getEmailTitleSun() : mData.getEmailTitleMoon();
	}

	@Override
	public String getEmailMessage() {
		return mData.isProVersion() ? mData.getEmailMessageSun() : mData.getEmailMessageMoon();
	}

	@Override
	public String getTweet() {
		return mData.getTweetSun(true);
	}


	boolean mShowingProVersionAlert = false;

	private void calcSolarEclipse(List<SolarEclipse> eclipses, double geoLat, double geoLong, Calendar start, SolarEclipse.Type t)
	{
		// getNextEvent returns null when no eclipse of the type is found, and only non-null
		// results are added to the list.
		SolarEclipse se = mData.getSolarEclipseCalculator().getNextEvent(geoLat, geoLong, start, t);
		if (se != null)
			eclipses.add(se);
	}

	private String eclipseType2String(SolarEclipse.Type t)
	{
		int resId = 0;
		// A switch on a null enum throws NullPointerException, so t must be non-null.
		switch (t)
		{
		case PARTIAL:
			resId = R.string.solarEclipseTypePartial;
			break;
		case TOTAL:
			resId = R.string.solarEclipseTypeTotal;
			break;
		case ANNULAR:
			resId = R.string.solarEclipseTypeAnnular;
			break;
		}

		return getString(resId);
	}
}
