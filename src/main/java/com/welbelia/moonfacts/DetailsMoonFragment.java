/*
 * Fills the moon details screen for the selected place and date from the shared data model
 * (mData). onCreateView inflates the layout, looks up every view and records the layout's original
 * label texts. updateFields, which can be called repeatedly, recomputes every field: rise, noon
 * and set, phase, visibility, declination, distance, the next new and full moon, and up to three
 * upcoming lunar eclipses. When the model has no valid position, noValidPosition blanks the fields
 * instead. Rise/set and new/full moon rows are shown in time order, swapping their labels when
 * needed.
 */
package com.welbelia.moonfacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.eclipse.LunarEclipse;
import com.welbelia.moonfacts.model.Convert;
import com.welbelia.moonfacts.model.MoonImages;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DetailsMoonFragment extends UpdateableDateBrowserFragment {

    private TextView mMoonriseView;
    private TextView mMoonriseOffsetView;
    private TextView mMoonriseAzimuthView;
    private TextView mMoonriseAltitudeView;
    private TextView mMoonsetView;
    private TextView mMoonsetOffsetView;
    private TextView mMoonsetAzimuthView;
    private TextView mMoonsetAltitudeView;
    private TextView mMoonNoonView;
    private TextView mMoonNoonOffsetView;
    private TextView mMoonNoonAzimuthView;
    private TextView mMoonNoonAltitudeView;
    private TextView mMoonPhaseView;
    private TextView mVisibilityView;
    private TextView mDeclinationView;
    private TextView mDistanceView;
    private TextView mCurrentMoonphaseDateTimeView;
    private TextView mNextNewMoonLabelView;
    private TextView mNextNewMoonDateView;
    private TextView mNextFullMoonLabelView;
    private TextView mNextFullMoonDateView;
    /**
     * One slot per eclipse type searched in updateFields (penumbral, partial, total), so the list
     * built there never has more entries than these arrays.
     */
    private TextView mNextLunarEclipseDateViews[] = new TextView[3];
    private TextView mNextLunarEclipseTypeViews[] = new TextView[3];


    private ImageView mMoonphaseImageView;

    private TextView mMoonriseLabelView;
    /**
     * These label texts are read from the layout once, so rows whose labels are swapped can later
     * be set back to the right wording.
     */
    private CharSequence mMoonriseLabelText;
    private TextView mMoonsetLabelView;
    private CharSequence mMoonsetLabelText;
    private CharSequence mNextNewMoonLabelText;
    private CharSequence mNextFullMoonLabelText;

    /**
     * Holds the device's time format and is re-zoned to the selected place on every update; every
     * time string on this screen goes through it.
     */
    DateFormat mTimeFormat;

    private LocationBanner mLocationBanner;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_details_moon,
                container, false);

        initViews(view);
        initAds(view);

        TextView locationText = (TextView) view.findViewById(R.id.LocationText);
        TextView timezoneText = (TextView) view.findViewById(R.id.TimezoneName);
        // The banner keeps a reference to the same data model and redraws place and timezone names
        // when updateFields calls update.
        mLocationBanner = new LocationBanner(locationText, timezoneText, mData);

        mMoonriseView = (TextView) view.findViewById(R.id.DetailsMoonriseValue);
        mMoonriseOffsetView = (TextView) view.findViewById(R.id.DetailsMoonriseOffsetValue);
        mMoonriseLabelView = (TextView) view.findViewById(R.id.DetailsMoonriseLabel);
        mMoonriseAltitudeView = (TextView) view.findViewById(R.id.DetailsMoonriseAltitudeValue);
        mMoonriseAzimuthView = (TextView) view.findViewById(R.id.DetailsMoonriseAzimuthValue);
        mMoonNoonView = (TextView) view.findViewById(R.id.DetailsLunarNoonValue);
        mMoonNoonOffsetView = (TextView) view.findViewById(R.id.DetailsLunarNoonOffsetValue);
        mMoonNoonAltitudeView = (TextView) view.findViewById(R.id.DetailsLunarNoonAltitudeValue);
        mMoonNoonAzimuthView = (TextView) view.findViewById(R.id.DetailsLunarNoonAzimuthValue);
        mMoonsetView = (TextView) view.findViewById(R.id.DetailsMoonsetValue);
        mMoonsetOffsetView = (TextView) view.findViewById(R.id.DetailsMoonsetOffsetValue);
        mMoonsetLabelView = (TextView) view.findViewById(R.id.DetailsMoonsetLabel);
        mMoonsetAltitudeView = (TextView) view.findViewById(R.id.DetailsMoonsetAltitudeValue);
        mMoonsetAzimuthView = (TextView) view.findViewById(R.id.DetailsMoonsetAzimuthValue);
        mMoonPhaseView = (TextView) view.findViewById(R.id.DetailsMoonPhaseValue);
        mVisibilityView = (TextView) view.findViewById(R.id.DetailsMoonVisibilityValue);
        mDeclinationView = (TextView) view.findViewById(R.id.DetailsMoonDeclinationValue);
        mDistanceView = (TextView) view.findViewById(R.id.DetailsMoonDistanceValue);

        mCurrentMoonphaseDateTimeView = (TextView) view.findViewById(R.id.DetailsCurrentMoonphaseDateTimeView);

        mNextNewMoonLabelView = (TextView) view.findViewById(R.id.DetailsNextNewMoonLabel);
        mNextNewMoonDateView = (TextView) view.findViewById(R.id.DetailsNextNewMoonValueDate);
        mNextFullMoonLabelView = (TextView) view.findViewById(R.id.DetailsNextFullMoonLabel);
        mNextFullMoonDateView = (TextView) view.findViewById(R.id.DetailsNextFullMoonValueDate);

        mNextLunarEclipseDateViews[0] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseDate1);
        mNextLunarEclipseTypeViews[0] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseType1);
        mNextLunarEclipseDateViews[1] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseDate2);
        mNextLunarEclipseTypeViews[1] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseType2);
        mNextLunarEclipseDateViews[2] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseDate3);
        mNextLunarEclipseTypeViews[2] = (TextView) view.findViewById(R.id.DetailsNextLunarEclipseType3);

        mMoonphaseImageView = (ImageView) view.findViewById(R.id.DetailsMoonImage);

        // These are read before anything overwrites the labels, so they hold the layout's original
        // texts.
        mMoonriseLabelText = mMoonriseLabelView.getText();
        mMoonsetLabelText = mMoonsetLabelView.getText();
        mNextNewMoonLabelText = mNextNewMoonLabelView.getText();
        mNextFullMoonLabelText = mNextFullMoonLabelView.getText();
        // The formatter follows the system time settings, for example the 12/24-hour choice.
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());

        return view;
    }

    @Override
    public void updateFields() {
        // A null view means the view has not been created yet, so updates that arrive before
        // onCreateView are ignored.
        if ((mData == null) || (mMoonriseView == null)) {
            return;
        }

        mLocationBanner.update(getActivity());

        UpdateDateSeekBar();

        // Without a position no astronomical values are computed; every field shows a placeholder
        // and the rest of the method is skipped.
        if (!mData.hasValidPosition()) {
            noValidPosition();
            return;
        }

        // Must come before any formatting below so that all times appear in the place's timezone
        // rather than the device's.
        mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

        // The image is picked from the moon's age in days, and the hemisphere flag is passed so
        // the image can match the hemisphere.
        MoonImages.setMoonPhaseImage(getActivity(), mMoonphaseImageView, mData.getMoonAge(), mData.northernHemisphere());



        Calendar now = Calendar.getInstance();
        // For an event that does not occur, the offset is left empty and the azimuth shows "-";
        // formatTime receives the validity flag to handle the time text.
        String moonriseStr = TimeFormatter.formatTime(mTimeFormat, mData.isMoonriseValid(), mData.getMoonrise());
        String moonriseOffsetStr = mData.isMoonriseValid() ? TimeFormatter.timeOffset(mData.getMoonrise(), now) : "";
        String moonriseAzimuthStr = mData.isMoonriseValid() ? mData.getMoonriseAzimuth() : "-";
        String moonNoonStr = TimeFormatter.formatTime(mTimeFormat, mData.isMoonNoonValid(), mData.getMoonNoon());
        String moonNoonOffsetStr = mData.isMoonNoonValid() ? TimeFormatter.timeOffset(mData.getMoonNoon(), now) : "";
        String moonNoonAltitudeStr = mData.isMoonNoonValid() ? mData.getMoonnoonAltitude() : "-";
        String moonsetStr = TimeFormatter.formatTime(mTimeFormat, mData.isMoonsetValid(), mData.getMoonset());
        String moonsetOffsetStr = mData.isMoonsetValid() ? TimeFormatter.timeOffset(mData.getMoonset(), now) : "";
        String moonsetAzimuthStr = mData.isMoonsetValid() ? mData.getMoonsetAzimuth() : "-";

        // Rise and set go through one method so the earlier of the two can be placed in the first
        // row.
        arrangeMoonRiseMoonSet(mData.getMoonrise(), moonriseStr, moonriseOffsetStr, moonriseAzimuthStr, mData.getMoonset(), moonsetStr, moonsetOffsetStr, moonsetAzimuthStr);

        mMoonNoonView.setText(moonNoonStr);
        mMoonNoonOffsetView.setText(moonNoonOffsetStr);
        mMoonNoonAltitudeView.setText(moonNoonAltitudeStr);
        // At lunar noon the moon crosses the meridian: toward the south (180.0°) in the northern
        // hemisphere and toward the north (0.0°) in the southern hemisphere.
        mMoonNoonAzimuthView.setText(mData.isMoonNoonValid() ?
                String.format(Locale.getDefault(), "%.1f\u00B0", mData.northernHemisphere() ? 180.0 : 0.0) :
                "-");
        mMoonPhaseView.setText(Convert.moonPhaseIdx2StringResId(mData.getMoonPhaseIdx(),false));
        // Example: age 14.77 days and 99 percent gives "14.8d / 99%".
        mVisibilityView.setText(String.format(Locale.getDefault(), "%.1fd / %d%%", mData.getMoonAge(), mData.getMoonPhasePercent()));

        mDeclinationView.setText(mData.getMoonDeclination());
        mDistanceView.setText(mData.getMoonDistance());

        Calendar nextNewMoonDate = mData.getNextNewMoonDate();
        // The date part is formatted from the copy in the selected timezone, while the time part
        // uses mTimeFormat with the original calendar.
        Calendar nextNewMoonDateSelectedTZ = mData.utc2selectedTz(mData.getNextNewMoonDate());
        Calendar nextFullMoonDate = mData.getNextFullMoonDate();
        Calendar nextFullMoonDateSelectedTZ = mData.utc2selectedTz(mData.getNextFullMoonDate());

        // This is the long date style of the default locale, zoned to the place, and it is reused
        // for the current phase and eclipse dates below.
        DateFormat dFormat = DateFormat.getDateInstance(DateFormat.FULL);
        dFormat.setTimeZone(mData.getPlace().getTimezone());
        String nextNewMoonDateStr = dFormat.format(nextNewMoonDateSelectedTZ.getTime()) + " " +
                Helpers.formatTime(mTimeFormat, nextNewMoonDate);
        String nextFullMoonDateStr = dFormat.format(nextFullMoonDateSelectedTZ.getTime()) + " " +
                Helpers.formatTime(mTimeFormat, nextFullMoonDate);

        // Whichever event comes first goes in the upper row, and the labels travel with their
        // dates.
        if (nextNewMoonDate.before(nextFullMoonDate)) {
            mNextNewMoonLabelView.setText(mNextNewMoonLabelText);
            mNextNewMoonDateView.setText(nextNewMoonDateStr);
            mNextFullMoonLabelView.setText(mNextFullMoonLabelText);
            mNextFullMoonDateView.setText(nextFullMoonDateStr);
        } else {
            mNextNewMoonLabelView.setText(mNextFullMoonLabelText);
            mNextNewMoonDateView.setText(nextFullMoonDateStr);
            mNextFullMoonLabelView.setText(mNextNewMoonLabelText);
            mNextFullMoonDateView.setText(nextNewMoonDateStr);
        }

        // A date is shown only while the moon is currently full or new and the model has that
        // event's date; otherwise the field is cleared.
        String currentMoonphaseStr = "";
        if (mData.isFullMoon()) {
            Calendar currentFullMoonDate = mData.getCurrentFullMoon();
            if (currentFullMoonDate != null) {
                currentMoonphaseStr = dFormat.format(currentFullMoonDate.getTime()) + " " +
                        Helpers.formatTime(mTimeFormat, currentFullMoonDate);
            }
        } else if (mData.isNewMoon()) {
            Calendar currentNewMoonDate = mData.getCurrentNewMoon();
            if (currentNewMoonDate != null) {
                currentMoonphaseStr = dFormat.format(currentNewMoonDate.getTime()) + " " +
                        Helpers.formatTime(mTimeFormat, currentNewMoonDate);
            }
        }
        mCurrentMoonphaseDateTimeView.setText(currentMoonphaseStr);


        // Next eclipse of each type, searched from the day before the current date, sorted by time
        Place place = mData.getPlace();
        // The current date is cloned so that stepping back one day does not change the model's
        // date. Starting a day early can still find an eclipse that falls on the current day.
        Calendar cal = (Calendar)mData.getCurrentDate().clone();
        cal.add(Calendar.DATE, -1);
        ArrayList<LunarEclipse> lunarEclipses = new ArrayList<>();
        // Each call adds at most one eclipse, the next one of the given type, so the list ends up
        // with zero to three entries.
        calcLunarEclipse(lunarEclipses, place.getLatitude(), place.getLongitude(),cal,LunarEclipse.Type.PENUMBRAL);
        calcLunarEclipse(lunarEclipses, place.getLatitude(), place.getLongitude(),cal,LunarEclipse.Type.PARTIAL);
        calcLunarEclipse(lunarEclipses, place.getLatitude(), place.getLongitude(),cal,LunarEclipse.Type.TOTAL);
        // Sorting by mid-eclipse time puts the nearest eclipse in the first slot, whatever its
        // type.
        Collections.sort(lunarEclipses, new Comparator<LunarEclipse>() {
            @Override
            public int compare(LunarEclipse o1, LunarEclipse o2) {
                return o1.getMid().compareTo(o2.getMid());
            }
        });

        int idx = 0;
        for (LunarEclipse eclipse : lunarEclipses) {
            Calendar eclipseDate = eclipse.getMid();
            String eclipseDateStr = dFormat.format(eclipseDate.getTime()) + " " +
                    Helpers.formatTime(mTimeFormat, eclipseDate);
            String eclipseTypeStr = eclipseType2String(eclipse.getType());
            mNextLunarEclipseDateViews[idx].setText(eclipseDateStr);
            mNextLunarEclipseTypeViews[idx].setText(eclipseTypeStr);
            idx++;
        }
        // Slots left unused when fewer than three eclipses were found are cleared, so text from an
        // earlier update does not remain.
        for (; idx < 3; idx++) {
            mNextLunarEclipseDateViews[idx].setText("");
            mNextLunarEclipseTypeViews[idx].setText("");
        }
    }

    private void calcLunarEclipse(List<LunarEclipse> lunarEclipses, double latitude, double longitude, Calendar cal, LunarEclipse.Type type) {
        // A null result means no eclipse of this type was found, and nothing is added.
        LunarEclipse eclipse = mData.getLunarEclipseCalculator().getNextEvent(latitude, longitude, cal, type);
        if (eclipse != null) {
            lunarEclipses.add(eclipse);
        }
    }

    /**
     * Maps each of the three eclipse types to its localized name.
     */
    private String eclipseType2String(LunarEclipse.Type type) {
        int id = 0;
        switch(type) {
            case PARTIAL:
                id = R.string.lunarEclipseTypePartial;
                break;
            case TOTAL:
                id = R.string.lunarEclipseTypeTotal;
                break;
            case PENUMBRAL:
                id = R.string.lunarEclipseTypePenumbral;
                break;
        }
        return getString(id);
    }


    /**
     * The set row is checked against the rise row. If set comes first, the contents and labels of
     * the two rows trade places, so the top row always shows the earlier event. Example: set at
     * 03:10 and rise at 15:40 puts the set time and the "moonset" label in the upper row.
     */
    protected void arrangeMoonRiseMoonSet(Calendar moonriseCal, String moonrise, String moonriseOffset, String moonriseAzimuth, Calendar moonsetCal, String moonset, String moonsetOffset, String moonsetAzimuth) {

        if (moonsetCal.before(moonriseCal)) {
            // Swap and interchange labels
            mMoonriseLabelView.setText(mMoonsetLabelText);
            mMoonriseView.setText(moonset);
            mMoonriseOffsetView.setText(moonsetOffset);
            mMoonriseAzimuthView.setText(moonsetAzimuth);
            // At rise or set the moon's altitude is taken as 0.0°, shown only when that event is
            // valid.
            mMoonriseAltitudeView.setText(mData.isMoonsetValid() ?
                    String.format(Locale.getDefault(), "%.1f\u00B0", 0.0) :
                    "-");
            mMoonsetLabelView.setText(mMoonriseLabelText);
            mMoonsetView.setText(moonrise);
            mMoonsetOffsetView.setText(moonriseOffset);
            mMoonsetAzimuthView.setText(moonriseAzimuth);
            mMoonsetAltitudeView.setText(mData.isMoonriseValid() ?
                    String.format(Locale.getDefault(), "%.1f\u00B0", 0.0) :
                    "-");
        } else {
            mMoonriseLabelView.setText(mMoonriseLabelText);
            mMoonriseView.setText(moonrise);
            mMoonriseOffsetView.setText(moonriseOffset);
            mMoonriseAzimuthView.setText(moonriseAzimuth);
            mMoonriseAltitudeView.setText(mData.isMoonriseValid() ?
                    String.format(Locale.getDefault(), "%.1f\u00B0", 0.0) :
                    "-");
            mMoonsetLabelView.setText(mMoonsetLabelText);
            mMoonsetView.setText(moonset);
            mMoonsetOffsetView.setText(moonsetOffset);
            mMoonsetAzimuthView.setText(moonsetAzimuth);
            mMoonsetAltitudeView.setText(mData.isMoonsetValid() ?
                    String.format(Locale.getDefault(), "%.1f\u00B0", 0.0) :
                    "-");
        }
    }

    /**
     * Called when the model has no valid position: measured values show "-" and list-like fields
     * are emptied.
     */
    protected void noValidPosition() {
        mMoonriseView.setText("-");
        mMoonsetView.setText("-");
        mMoonPhaseView.setText("-");
        mMoonriseOffsetView.setText("-");
        mMoonriseAzimuthView.setText("-");
        mMoonriseAltitudeView.setText("-");
        mMoonsetOffsetView.setText("-");
        mMoonsetAzimuthView.setText("-");
        mMoonsetAltitudeView.setText("-");

        // The image shows a moon of age 14.5 days (29 / 2) instead of one for the real date.
        MoonImages.setMoonPhaseImage(getActivity(), mMoonphaseImageView, 29.0 / 2.0, mData.northernHemisphere());
        mMoonNoonView.setText("-");
        mMoonNoonOffsetView.setText("-");
        mMoonNoonAltitudeView.setText("-");
        mMoonNoonAzimuthView.setText("-");
        mVisibilityView.setText("-");
        mDeclinationView.setText("-");
        mDistanceView.setText("-");
        // The current phase line and the eclipse slots are emptied rather than dashed.
        mCurrentMoonphaseDateTimeView.setText("");

        mNextFullMoonDateView.setText("-");
        mNextNewMoonDateView.setText("-");
        for (int idx = 0; idx < 3; idx++) {
            mNextLunarEclipseDateViews[idx].setText("");
            mNextLunarEclipseTypeViews[idx].setText("");
        }
    }



}
