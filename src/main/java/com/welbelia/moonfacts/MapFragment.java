/*
 * Shows a chosen place on a Google map with lines toward where the moon or sun rises, sets,
 * culminates and stands at the selected time, plus the matching times, azimuths and altitudes. The
 * shared mData object holds the place, date, time and computed events. Listeners write new values
 * into mData and then call updateFields, which recalculates, redraws the map and refreshes every
 * label. onCreateView builds the views, onResume asks for the map, and onMapReady stores it and
 * draws the first time. A handler advances the time each minute until the user steps or slides the
 * time. A long press picks a new place, which is named later by a background reverse-geocoding
 * task.
 */
package com.welbelia.moonfacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;
import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.TimeFormatter;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is both the map's long-click listener and its ready callback. It registers itself
 * through getMapAsync in onResume and through setOnMapLongClickListener in updateFields. Because
 * the map arrives asynchronously, map work is skipped while mGoogleMap is null.
 */
public class MapFragment extends UpdateableDateBrowserFragment implements com.google.android.gms.maps.GoogleMap.OnMapLongClickListener, OnMapReadyCallback {
    /**
     * A Handler allows you to send and process Message and Runnable objects
     * associated with a thread's MessageQueue. Each Handler instance is
     * associated with a single thread and that thread's message queue. When you
     * create a new Handler it is bound to a Looper. It will deliver messages
     * and runnables to that Looper's message queue and execute them on that
     * Looper's thread.
     */
    private Handler mUpdateHandler = new Handler();

    /**
     * A Runnable Task that allows us to use Android’s application
     * framework to reschedule repeating tasks
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // The clock is advanced before the fields are drawn, so the live position and now line
            // use the new minute. Stepping or sliding the time stops this task, and today() and
            // onResume start it again.
            updateCurrentTime();
            updateFields();

            // Reposting from inside run keeps exactly one pending copy. startUpdateTimer aligns
            // only the first run to a full minute.
            mUpdateHandler.postDelayed(this, 60000L); // 1 minute
        }
    };
    /**
     * True while mUpdateTimeTask is pending, so startUpdateTimer can skip a second post.
     */
    protected boolean mUpdateTimerActive;
    /**
     * UTC instant used for the live sun or moon position. updateFields rebuilds it from the
     * selected date plus the chosen or current hour and minute.
     */
    protected Calendar mCurrentTimeUTC;
    /**
     * These boundaries stand in for an invalid moonrise and moonset in updateFields. As a result,
     * the ordering test there swaps the rise and set rows only when both events are valid.
     */
    Calendar mLowerDateBoundary;
    Calendar mUpperDateBoundary;
    /**
     * Formats event times. Its zone is set to the place's zone before each use in updateFields, so
     * onCreateView must create it before updateFields first runs.
     */
    DateFormat mTimeFormat;
    /**
     * Width in pixels of all four azimuth lines, chosen from screen density in init.
     */
    int mPolylineWidth;
    private TextView mSelectedLocation;
    private ImageView mFavoriteStar;

    private SupportMapFragment mSupportMapFragment;
    private TextView mRiseValue;
    private TextView mSetValue;
    private TextView mNoonValue;
    private ImageView mRiseImage;
    private ImageView mMapTypeToggle;
    private ImageView mSunMoonToggle;
    private ImageView mNoonImage;
    private ImageView mSetImage;
    private TextView mRiseAzimuthValue;
    private TextView mSetAzimuthValue;
    private TextView mNowAzimuthValue;
    private TextView mNowAltitudeValue;
    private TextView mNowAltitudeLabel;
    private TextView mNoonAltitudeValue;
    private TextView mTimeView;
    private SeekBar mTimeSeekBar;
    /**
     * True shows sun values and false shows moon values. It starts false in onCreateView, and only
     * the pro version can toggle it.
     */
    private boolean mShowSunInfo;
    /**
     * True means the normal map type and false means satellite.
     */
    private boolean mMapTypeMap;
    private com.google.android.gms.maps.GoogleMap mGoogleMap;
    /**
     * The place shown on the map, built in init from mData's place. Long presses and the
     * my-location button move it, and reverse geocoding fills in its names. The marker and every
     * line start from it, and setPlace calls pass it to mData.
     */
    private Place mNewPlace;
    /**
     * These fields are null whenever updateMarker has just cleared the map, and updatePolyline
     * recreates them from null.
     */
    private com.google.android.gms.maps.model.Polyline mRiseLine;
    private com.google.android.gms.maps.model.Polyline mSetLine;
    private com.google.android.gms.maps.model.Polyline mNoonLine;
    private com.google.android.gms.maps.model.Polyline mNowLine;

    private View mRiseColorHint;

    private View mSetColorHint;

    /**
     * Set when the my-location button is pressed, so that the next camera change is taken as a new
     * place. That change then clears it.
     */
    private boolean mUpdatingMyLocation = false;

    /**
     * Used here only for the live position at mCurrentTimeUTC; rise, set and noon values come from
     * mData.
     */
    private final CelestialCalculator mCelestialCalculator =
            new CelestialCalculator();

    public boolean isShowSunInfo() {
        return mShowSunInfo;
    }

    public com.google.android.gms.maps.GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onCreateView()");

        final View rootView = inflater.inflate(R.layout.fragment_map,
                container, false);

        // Each new view starts on moon info and the normal map, whatever was shown before.
        mShowSunInfo = false;
        mMapTypeMap = true;

        initViews(rootView);
        initAds(rootView);
        init(rootView);

        mTimeFormat =
                android.text.format.DateFormat
                        .getTimeFormat(rootView.getContext());

        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onCreateView() - done");
        return rootView;
    }

    /**
     * Looks up names for mNewPlace off the UI thread and returns the label text. Along the way it
     * writes city, state, country and name into mNewPlace.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        Context mContext;

        public ReverseGeocodingTask(Context context){
            super();
            mContext = context;
        }

        // Finding address using reverse geocoding
        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = mNewPlace.getLatitude();
            double longitude = mNewPlace.getLongitude();

            List<Address> addresses = null;
            String addressText = "";

            // An IOException leaves addresses null, like an empty result: the place's name fields
            // are emptied and the coordinates returned.
            try {
                // Only the first match is requested, and only that match is used below.
                addresses = geocoder.getFromLocation(latitude, longitude,1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String city = address.getLocality();
                String state = address.getAdminArea();
                String country = address.getCountryName();

                // The label prefers city and state. For example, city A and state B give "A, B",
                // and city A alone gives "A". With no city, it falls back to formatted coordinates
                // even when the state or country is known.
                if (city != null) {
                    if (state != null) {
                        addressText = String.format("%s, %s",city, state);
                    } else {
                        addressText = city;
                    }
                } else {
                    addressText = mData.getFormattedLatLon(mNewPlace);
                }
                mNewPlace.setCity(city);
                mNewPlace.setState(state);
                mNewPlace.setCountry(country);
                // An empty name makes updateFields fall back to the formatted location or the
                // coordinates.
                mNewPlace.setName(city != null ? city : "");
            } else {
                // No address: the names of the previous place go, and the coordinates are shown.
                addressText = mData.getFormattedLatLon(mNewPlace);
                mNewPlace.resetNames();
            }
            return addressText;
        }

        @Override
        protected void onPostExecute(String addressText) {
            // Runs on the UI thread, so the views may be touched here and not in doInBackground.
            // Every result, the coordinates too, replaces the label and stores mNewPlace.
            mSelectedLocation.setText(addressText);
            // store the resolved place
            mData.setPlace(mNewPlace);
        }
    }
    /**
     * Finds every view, attaches every listener and sets up the map fragment, date limits and time
     * controls. It reads mData's place, so mData must be ready before onCreateView runs.
     */
    private void init(View rootView) {

        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MapActivity::init()");

        final DisplayMetrics metrics =
                this.getActivity().getResources().getDisplayMetrics();
        // The default label falls through into the medium case. For example, an extra-extra-high
        // density screen gets 6 px, while a low density screen gets 4 px.
        switch(metrics.densityDpi) {
            case(DisplayMetrics.DENSITY_LOW): {
                mPolylineWidth = 4;
                break;
            }
            default:
            case(DisplayMetrics.DENSITY_MEDIUM): {
                mPolylineWidth = 6;
                break;
            }
            case(DisplayMetrics.DENSITY_HIGH): {
                mPolylineWidth = 7;
                break;
            }
            case(DisplayMetrics.DENSITY_XHIGH): {
                mPolylineWidth = 8;
                break;
            }
        }

        // A new Place built from mData's current place. Edits land in mNewPlace and reach mData
        // only through the setPlace calls.
        mNewPlace = new Place(mData.getPlace());

        mSelectedLocation =
                (TextView) rootView.findViewById(R.id.selectedLocationValue);

        mFavoriteStar =
                (ImageView) rootView.findViewById(R.id.FavoriteStar);

        mFavoriteStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The place is stored before the favorite test, so isCurrentPlaceFavorite checks
                // the place on the map. At the free limit the click still stores the place but
                // adds nothing, so the star stays empty.
                mData.updateTimeZone(mNewPlace);
                mData.setPlace(mNewPlace);
                if (!mData.isCurrentPlaceFavorite()) {
                    boolean addNewFavorite = true;
                    // the free version allows at most 3 favorites
                    if (!((MoonFactsApp)getActivity().getApplication()).isProVersion()) {
                        if (mData.getFavoritePlaces().size() >= 3) {
                            addNewFavorite = false;
                        }
                    }
                    if (addNewFavorite) {
                        mData.addPlace(new Place(mNewPlace));
                        mData.setCurrentLocationSource(LocationSource.LOCATION_COORDS);
                    }
                } else {
                    mData.removeCurrentPlaceFromFavorites();
                }
                // The icon is chosen from the state after adding or removing, not from the click
                // itself.
                mFavoriteStar.setImageResource(mData.isCurrentPlaceFavorite() ?
                        R.drawable.ic_star_blue_24dp :
                        R.drawable.ic_star_border_blue_24dp);
            }
        });

        mMapTypeToggle = (ImageView)rootView.findViewById(R.id.MapTypeToggle);
        mMapTypeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before onMapReady the map is null, so the click does nothing.
                if (mGoogleMap != null) {
                    mMapTypeMap = !mMapTypeMap;
                    // 1 = normal map, 2 = satellite
                    mGoogleMap.setMapType(mMapTypeMap ? 1 : 2);
                    // The icon shows the type the next click switches to, for example the
                    // satellite icon while the normal map is shown.
                    mMapTypeToggle.setImageResource( mMapTypeMap ?
                            R.drawable.map_type_sat:
                            R.drawable.map_type_map);
                }
            }
        });

        mSunMoonToggle = (ImageView)rootView.findViewById(R.id.SunMoonToggle);
        mSunMoonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the free version the click is ignored and the moon stays selected.
                if (((MoonFactsApp)getActivity().getApplication()).isProVersion()) {
                    mShowSunInfo = !mShowSunInfo;
                    mSunMoonToggle.setImageResource( mShowSunInfo ?
                            R.drawable.moon_filled_40:
                            R.drawable.sun_filled_40);
                    // Icons are swapped before the values so both show the same body. The moon
                    // branch of updateFields may still swap its rise and set icons afterwards.
                    updateImages();
                    updateFields();
                }
            }
        });

        mRiseImage = (ImageView)rootView.findViewById(R.id.MapRiseImage);
        mRiseValue = (TextView) rootView.findViewById(R.id.MapRiseValue);
        mRiseAzimuthValue = (TextView) rootView.findViewById(R.id.MapRiseAzimuthValue);
        mRiseColorHint = rootView.findViewById(R.id.MapRiseColorHint);

        mSetImage = (ImageView)rootView.findViewById(R.id.MapSetImage);
        mSetValue = (TextView) rootView.findViewById(R.id.MapSetValue);
        mSetAzimuthValue = (TextView) rootView.findViewById(R.id.MapSetAzimuthValue);
        mSetColorHint = rootView.findViewById(R.id.MapSetColorHint);

        mNoonImage = (ImageView)rootView.findViewById(R.id.MapNoonImage);
        mNoonValue = (TextView) rootView.findViewById(R.id.MapNoonValue);
        mNoonAltitudeValue = (TextView) rootView.findViewById(R.id.MapNoonAltitudeValue);
        mNowAltitudeValue = (TextView) rootView.findViewById(R.id.NowAltitudeValue);
        mNowAzimuthValue = (TextView) rootView.findViewById(R.id.NowAzimuthValue);
        mNowAltitudeLabel = (TextView) rootView.findViewById(R.id.NowAltitudeLabel);

        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();

        // An existing map fragment in the container is reused, for example after recreation, and a
        // new one is added only when none is found.
        if (fragmentManager != null) {
            mSupportMapFragment =
                    (SupportMapFragment) fragmentManager.findFragmentById(R.id.locationMap);

            if (mSupportMapFragment == null) {
                mSupportMapFragment = SupportMapFragment.newInstance();

				fragmentManager.beginTransaction()
						.add(R.id.locationMap, mSupportMapFragment).commit();
            }
        }

        // Set date limits
        mLowerDateBoundary = new GregorianCalendar(1800, 1, 1);
        mUpperDateBoundary = new GregorianCalendar(2200, 1, 1);

        // time
        mCurrentTimeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Get reference to controls
        mTimeView = (TextView) rootView.findViewById(R.id.textViewTime);

        ImageButton prevTime =
                (ImageButton) rootView.findViewById(R.id.prevTimeImageButton);

        ImageButton nextTime =
                (ImageButton) rootView.findViewById(R.id.nextTimeImageButton);
        mTimeSeekBar = (SeekBar) rootView.findViewById(R.id.seekBarTime);

        // The range 0 to 1439 gives one step per minute of a day, since 24 × 60 − 1 = 1439.
        mTimeSeekBar.setMax(1439);

        mTimeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            // For example, progress 605 gives 605 / 60 = 10 hours and 605 − 600 =
                            // 5 minutes, which is 10:05. Calls from setProgress arrive with
                            // fromUser false, so syncing the bar does not feed back into the time.
                            final int hours_of_day = progress / 60;
                            final int minutes_of_day =
                                    progress - hours_of_day * 60;
                            setCurrentTime(hours_of_day, minutes_of_day);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // Each callback steps the time one minute back; the next button below steps it one minute
        // forward.
        prevTime.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateCurrentTime(-1);
            }
        }));

        nextTime.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateCurrentTime(1);
            }
        }));

        final LinearLayout riseLayout = (LinearLayout) rootView.findViewById(R.id.MapRiseLayout);
        // The layout may lack these rows, hence the null checks. A click moves the selected time
        // to that event when it is valid, and otherwise only redraws.
        if (riseLayout != null) {
            riseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShowSunInfo) {
                        if (mData.isSunriseValid()) {
                            mData.setCurrentTimeUTC(mData.getSunrise());
                        }
                    } else {
                        if (mData.isMoonriseValid()) {
                            mData.setCurrentTimeUTC(mData.getMoonrise());
                        }
                    }
                    updateFields();
                }
            });
        }

        final LinearLayout setLayout = (LinearLayout) rootView.findViewById(R.id.MapSetLayout);
        if (setLayout != null) {
            setLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShowSunInfo) {
                        if (mData.isSunsetValid()) {
                            mData.setCurrentTimeUTC(mData.getSunset());
                        }
                    } else {
                        if (mData.isMoonsetValid()) {
                            mData.setCurrentTimeUTC(mData.getMoonset());
                        }
                    }
                    updateFields();
                }
            });
        }

        final LinearLayout noonLayout = (LinearLayout) rootView.findViewById(R.id.MapNoonLayout);
        if (noonLayout != null) {
            noonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShowSunInfo) {
                        if (mData.isSunNoonValid()) {
                            mData.setCurrentTimeUTC(mData.getSunNoon());
                        }
                    } else {
                        if (mData.isMoonNoonValid()) {
                            mData.setCurrentTimeUTC(mData.getMoonNoon());
                        }
                    }
                    updateFields();
                }
            });
        }
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MapActivity::init() - done");
    }

    /**
     * Shifts the selected time by a signed number of minutes and redraws. The timer is stopped
     * first so its next run does not replace the stepped time.
     */
    private void UpdateCurrentTime(int minutes) {
        stopUpdateTimer();
        // Calendar.add carries into the hour and date, for example 00:00 minus one minute becomes
        // 23:59 on the previous day.
        mData.getCurrentTimeUTC().add(Calendar.MINUTE, minutes);
        mData.setTimeChanged(true);
        // Events are recalculated before drawing so the labels and lines match the new time.
        mData.doCalc();
        updateFields();
        updateTimeField();
    }

    @Override
    public void updateFields() {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MapActivity::updateFields()");

        // The map part waits for onMapReady, while the calculation and labels below run either
        // way.
        if (mGoogleMap != null) {
            final LatLng mapPosition = new LatLng(mNewPlace.getLatitude(), mNewPlace.getLongitude());

            // Registered on each redraw because the map is only known once onMapReady has run.
            mGoogleMap.setOnMapLongClickListener(this);

            // Move map and zoom
            final CameraUpdate
                    camera_update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(mapPosition, mData.getMapZoomLevel());

            // The jump uses the zoom saved by the camera listener; updateMarker then animates to
            // the same point.
            mGoogleMap.moveCamera(camera_update);


            // updateMarker clears every map object and nulls the line fields, so updateMapLines
            // later in this call draws all lines anew.
            updateMarker(mapPosition);

            // Label fallback order: the place name, then the formatted current location, then the
            // formatted latitude and longitude.
            mSelectedLocation.setText(
                    mData.getPlace().getName().length() > 0 ?
                            mData.getPlace().getName() :
                            mData.getFormattedCurrentLocation().length() > 0 ?
                                    mData.getFormattedCurrentLocation() :
                                    mData.getFormattedCurrentLatLon());
        }

        mData.doCalc();
        mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

        mFavoriteStar.setImageResource(mData.isPlaceFavorite(mNewPlace) ?
                R.drawable.ic_star_blue_24dp :
                R.drawable.ic_star_border_blue_24dp);

        CelestialObjectPosition objectPosition;

        // Cloned so setting the hour and minute below leaves mData's date unchanged.
        Calendar currentDate = (Calendar)mData.getCurrentDate().clone();

        Calendar current_selected_time;
        // After a manual change the chosen time is used; otherwise the present wall-clock time in
        // the place's zone is used.
        if (mData.isTimeChanged()) {
            current_selected_time = mData
                    .utc2selectedTz(mData.getCurrentTimeUTC());
        } else {
            current_selected_time = Calendar.getInstance(mData
                    .getPlace().getTimezone());
        }

        currentDate.set(Calendar.HOUR_OF_DAY, current_selected_time.get(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, current_selected_time.get(Calendar.MINUTE));

        mCurrentTimeUTC =
                mData.selected2utcTz(currentDate);

        mTimeFormat.setTimeZone(mData.getPlace().getTimezone());

        // Sun rise and set show "-" when invalid. Noon is formatted without a validity check.
        if (mShowSunInfo) {
            mRiseValue.setText(
                    formatTime(mTimeFormat, mData.isSunriseValid(), mData.getSunrise()));
            mRiseAzimuthValue.setText(getString(R.string.azimuthAbbrev) + mData.getSunriseAzimuth());
            mRiseColorHint.setBackgroundResource(R.color.rise);


            mNoonValue.setText(mTimeFormat.format(mData.getSunNoon().getTime()));
            mNoonAltitudeValue.setText(getString(R.string.altitudeAbbrev) + mData.getSunnoonAltitude());

            mSetValue.setText(formatTime(mTimeFormat, mData.isSunsetValid(), mData.getSunset()));
            mSetAzimuthValue.setText(getString(R.string.azimuthAbbrev) + mData.getSunsetAzimuth());
            mSetColorHint.setBackgroundResource(R.color.set);

            objectPosition = mCelestialCalculator.calcSunCelestialObjectPosition(mCurrentTimeUTC,
                mNewPlace.getLatitude(),
                mNewPlace.getLongitude());
        } else {
            // An invalid rise counts as the lower boundary and an invalid set as the upper one.
            // For example, a missing set becomes the upper boundary, which is never before any
            // rise, so no swap happens.
            Calendar rise = mData.isMoonriseValid() ? mData.getMoonrise() : mLowerDateBoundary;
            Calendar set = mData.isMoonsetValid() ? mData.getMoonset(): mUpperDateBoundary;
            String moonRiseTimeString = formatTime(mTimeFormat, mData.isMoonriseValid(), mData.getMoonrise());
            String moonRiseAzimuthString = getString(R.string.azimuthAbbrev) + (mData.isMoonriseValid() ? mData.getMoonriseAzimuth() : "-");
            String moonSetTimeString = formatTime(mTimeFormat, mData.isMoonsetValid(), mData.getMoonset());
            String moonSetAzimuthString = getString(R.string.azimuthAbbrev) + (mData.isMoonsetValid() ? mData.getMoonsetAzimuth() : "-");
            // When the moon sets before it rises on this date, the first row shows the set and the
            // second shows the rise, keeping the rows in time order.
            if (set.before(rise)) {
                mRiseImage.setImageResource(R.drawable.moon_set);
                mRiseValue.setText(moonSetTimeString);
                mRiseAzimuthValue.setText(moonSetAzimuthString);
                mRiseColorHint.setBackgroundResource(R.color.set);
                mSetImage.setImageResource(R.drawable.moon_rise);
                mSetValue.setText(moonRiseTimeString);
                mSetAzimuthValue.setText(moonRiseAzimuthString);
                mSetColorHint.setBackgroundResource(R.color.rise);
            } else {
                mRiseImage.setImageResource(R.drawable.moon_rise);
                mRiseValue.setText(moonRiseTimeString);
                mRiseAzimuthValue.setText(moonRiseAzimuthString);
                mRiseColorHint.setBackgroundResource(R.color.rise);
                mSetImage.setImageResource(R.drawable.moon_set);
                mSetValue.setText(moonSetTimeString);
                mSetAzimuthValue.setText(moonSetAzimuthString);
                mSetColorHint.setBackgroundResource(R.color.set);
            }
            mNoonValue.setText(mTimeFormat.format(mData.getMoonNoon().getTime()));
            mNoonAltitudeValue.setText(getString(R.string.altitudeAbbrev) + mData.getMoonnoonAltitude());


            objectPosition = mCelestialCalculator.calcMoonCelestialObjectPosition(mCurrentTimeUTC,
                    mNewPlace.getLatitude(),
                    mNewPlace.getLongitude());

        }

        // With a separate altitude label in the layout the prefix is empty. For example, an
        // azimuth of 123.46 then shows as " 123.5°"; without the label, the azimuth abbreviation
        // comes first.
        mNowAzimuthValue.setText(String.format(Locale.getDefault(),"%s %.1f\u00b0", (mNowAltitudeLabel != null ? "" : getString(R.string.azimuthAbbrev)), objectPosition.azimuth));
        mNowAltitudeValue.setText(String.format(Locale.getDefault(),"%s %.1f\u00b0", (mNowAltitudeLabel != null ? "" : getString(R.string.altitudeAbbrev)), objectPosition.altitude));
        // Lines are drawn after the labels, and the seek bars and time label are synced last.
        updateMapLines(objectPosition);

        UpdateSeekBars();

        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MapActivity::updateFields() - done");
    }

    /**
     * Draws the rise, set, noon and now lines for the body currently shown. Each event line is
     * redrawn only when its event is valid, and an existing line for an invalid event is hidden.
     */
    private void updateMapLines(CelestialObjectPosition objectPosition) {

        boolean riseValid = mShowSunInfo ? mData.isSunriseValid() : mData.isMoonriseValid();
        boolean noonValid = mShowSunInfo ? mData.isSunNoonValid() : mData.isMoonNoonValid();
        boolean setValid = mShowSunInfo ? mData.isSunsetValid() : mData.isMoonsetValid();

        double rise_azimuth = mShowSunInfo ? mData.getSunriseAzimuthValue() : mData.getMoonriseAzimuthValue();
        double set_azimuth = mShowSunInfo ? mData.getSunsetAzimuthValue() : mData.getMoonsetAzimuthValue();
        // For the moon, noon is taken as due south (180°) in the northern hemisphere and due north
        // (0°) otherwise.
        double noon_azimuth = mShowSunInfo ? mData.getSunnoonAzimuthValue() :
                (mData.northernHemisphere() ? 180. : 0.);

        if (riseValid) {
            mRiseLine = updatePolyline(mRiseLine, rise_azimuth, R.color.rise);
        }
        if (mRiseLine != null) {
            mRiseLine.setVisible(riseValid);
        }

        if (setValid) {
            mSetLine = updatePolyline(mSetLine, set_azimuth, R.color.set);
        }
        if (mSetLine != null) {
            mSetLine.setVisible(setValid);
        }

        if (noonValid) {
            mNoonLine = updatePolyline(mNoonLine, noon_azimuth, R.color.noon);
        }
        if (mNoonLine != null) {
            mNoonLine.setVisible(noonValid);
        }

        // The now line has no validity check and is drawn on every call.
        mNowLine = updatePolyline(mNowLine, objectPosition.azimuth, R.color.now);
    }

    /**
     * Creates a line when none exists, or moves the existing one. When both the line and the map
     * are null it returns null, and the caller stores whatever comes back.
     */
    private Polyline updatePolyline(Polyline line,
                                                                double azimuth, int color) {

        final LatLng startPoint = new LatLng(mNewPlace.getLatitude(), mNewPlace.getLongitude());

        // Each line runs 100 km from the place along the given azimuth.
        final LatLng endPoint =
                locationFromLocation(startPoint, 100., azimuth);

        if (line == null) {
            if (mGoogleMap != null) {
                final PolylineOptions options =
                        new PolylineOptions().add(startPoint)
                                .add(endPoint).width((float) mPolylineWidth)
                                .color(getResources().getColor(color));

                line = mGoogleMap.addPolyline(options);
            }
        } else {
            final List<LatLng> linePoints =
                    new ArrayList<LatLng>();
            linePoints.add(startPoint);
            linePoints.add(endPoint);
            line.setPoints(linePoints);
        }
        return line;
    }

    /**
     * Sets the rise, noon and set icons for the body shown.
     */
    private void updateImages() {

        mRiseImage.setImageResource(mShowSunInfo ?
                R.drawable.sunrise_32 : R.drawable.moon_rise);
        mNoonImage.setImageResource(mShowSunInfo ?
                R.drawable.sun_noon_32 : R.drawable.moon_noon);
        mSetImage.setImageResource(mShowSunInfo ?
                R.drawable.sunset_32 : R.drawable.moon_set);
    }

    @Override
    public void onMapLongClick(LatLng point) {
        newMapPosition(point);
    }

    /**
     * Makes a map point the new place: it moves the marker, stores the coordinates, timezone and
     * place, then redraws. The name label first shows the coordinates, and the geocoding task
     * replaces it later.
     */
    private void newMapPosition(LatLng point) {
        updateMarker(point);
        this.mSelectedLocation.setText("");
        this.mNewPlace.setLatitude(point.latitude);
        this.mNewPlace.setLongitude(point.longitude);
        // The zone is updated and the place stored before updateFields so the times are computed
        // for the new place.
        mData.updateTimeZone(this.mNewPlace);
        mSelectedLocation.setText(mData.getFormattedLatLon(
                mNewPlace));
        mData.setPlace(mNewPlace);
        updateFields();

        // Runs after the redraw. Its result replaces the label and stores mNewPlace again with any
        // names it found.
        new ReverseGeocodingTask(getActivity()).execute(point);
    }

    /**
     * Needs a non-null map. updateFields checks for this, and the map callbacks that reach it only
     * fire once the map exists.
     */
    private void updateMarker(LatLng point) {
        mGoogleMap.clear();
        // Map.clear removes the polylines too, so stale references are dropped and updatePolyline
        // will create fresh ones.
        mRiseLine = null;
        mSetLine= null;
        mNoonLine= null;
        mNowLine = null;
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(point);
        mGoogleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(point));

        mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Syncs the date bar, the time bar and the time label with mData's selected time. For example,
     * 10:05 in the place's zone sets progress 10 × 60 + 5 = 605.
     */
    private void UpdateSeekBars() {

        UpdateDateSeekBar();
        final Calendar selected_time = mData.utc2selectedTz(mData
                .getCurrentTimeUTC());

        final int minutes_of_day =
                selected_time
                        .get(Calendar.HOUR_OF_DAY)
                        * 60 + selected_time.get(Calendar.MINUTE);

        // Called from code, so the listener receives fromUser false and does not set the time
        // again.
        mTimeSeekBar.setProgress(minutes_of_day);

        updateTimeField();
    }

    /**
     * Builds a fresh time format in the place's zone on each call and shows mData's selected time
     * with it.
     */
    private void updateTimeField() {

        final TimeZone timezone = mData.getPlace().getTimezone();
        DateFormat timeFormat =
                android.text.format.DateFormat
                        .getTimeFormat(this.getActivity()
                                .getApplication().getApplicationContext());
        timeFormat.setTimeZone(timezone);

        mTimeView.setText(TimeFormatter.formatTime(timeFormat,
                true, mData.getCurrentTimeUTC()));
    }

    /**
     * Replaces only the hour and minute in the place's zone, keeping the selected date. For
     * example, 10 and 5 turn the selected date's time into 10:05 local, which is then stored as
     * UTC.
     */
    public void setCurrentTime(int hours_of_day, int minutes_of_day) {
        // As with the step buttons, a chosen time stops the minute timer and counts as changed.
        stopUpdateTimer();
        mData.setTimeChanged(true);
        final Calendar current_time =
                mData.utc2selectedTz(mData.getCurrentTimeUTC());

        current_time.set(Calendar.HOUR_OF_DAY, hours_of_day);
        current_time.set(Calendar.MINUTE, minutes_of_day);

        mData.setCurrentTimeUTC(mData
                .selected2utcTz(current_time));
        updateFields();
        updateTimeField();
    }

    /**
     * Called each minute by the timer. It joins the selected date with the present hour and minute
     * in the place's zone. Unlike setCurrentTime, it does not mark the time as changed.
     */
    public void updateCurrentTime() {
        Calendar currentDate = (Calendar)mData.getCurrentDate().clone();
        Calendar now = Calendar.getInstance(mData.getPlace().getTimezone());
        currentDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

        mData.setCurrentTimeUTC(mData
            .selected2utcTz(currentDate));

    }

    /**
     * Stores the map, adds location features when permitted, then draws everything once.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {

        mGoogleMap = map;

        // Both fine and coarse location must be granted; otherwise the my-location layer, the
        // camera and button listeners and the map controls are left off.
        boolean hasLocationPermissions = android.support.v4.content.ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (hasLocationPermissions) {
            mGoogleMap.setMyLocationEnabled(true);

            // Converts 34 dp to pixels for the top padding. For example, at a display density of
            // 2.0 this gives 68, plus 0.5 is 68.5, truncated to 68 px.
            double actionBarSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
            // The +0.5 is for correct rounding when converting to an int.
            actionBarSize += 0.5;
            mGoogleMap.setPadding(0, (int) actionBarSize, 0, 0);

            mGoogleMap.setOnCameraChangeListener(
                    new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {

                        @Override
                        public void onCameraChange(
                                CameraPosition position) {
                            // Only the first camera change after a my-location click becomes a new
                            // place; ordinary panning does not.
                            if (mUpdatingMyLocation) {
                                mUpdatingMyLocation = false;
                                LatLng updatedPosition = mGoogleMap.getCameraPosition().target;
                                newMapPosition(updatedPosition);
                            }
                            // The zoom is saved on every change, and updateFields reuses it for
                            // its camera jump.
                            mData.setMapZoomLevel(position.zoom);
                        }
                    });

            mGoogleMap
                    .setOnMyLocationButtonClickListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener() {

                        @Override
                        public boolean onMyLocationButtonClick() {
                            mUpdatingMyLocation = true;
                            return false; // map should still attempt to zoom to user location
                        }

                    });
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        }

        updateFields();
    }

    @Override
    public void onResume() {
        // The map is requested on each resume; onMapReady runs later and performs the first draw.
        mSupportMapFragment.getMapAsync(this);
        super.onResume();

        // Restarts the minute timer even if the time was set by hand before the pause.
        startUpdateTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopUpdateTimer();
    }

    @Override
    public void today() {
        // Resets mData's date and time, redraws, and restarts the minute timer that manual changes
        // had stopped.
        mData.today();
        mCurrentTimeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        updateFields();
        startUpdateTimer();
    }

    /**
     * Posts the first run at the next full minute. For example, at 12:00:45 the delay is (60 − 45)
     * × 1000 = 15000 ms, after which the task repeats every 60000 ms.
     */
    protected void startUpdateTimer() {
        if (!mUpdateTimerActive) {
            Calendar curTime = Calendar.getInstance();

            // Removing any pending copy first keeps a single task queued.
            mUpdateHandler.removeCallbacks(mUpdateTimeTask);
            mUpdateHandler.postDelayed(mUpdateTimeTask, (60 - curTime.get(Calendar.SECOND)) * 1000);

            mUpdateTimerActive = true;
        }
    }

    protected void stopUpdateTimer() {
        // Clearing the flag lets the next startUpdateTimer post again.
        mUpdateHandler.removeCallbacks(mUpdateTimeTask);
        mUpdateTimerActive = false;
    }

    // returns 2D location computed from given location, distance and
    // bearing
    public LatLng locationFromLocation(LatLng centralPoint,
                                                       double distance, double bearing) {
        // Earth mean radius (km)
        double radius = 6371.01;
        double latRadians =
                radiansFromDegrees(centralPoint.latitude);
        double lonRadians =
                radiansFromDegrees(centralPoint.longitude);
        double bearingRadians = radiansFromDegrees(bearing);
        // Arc length divided by Earth's radius gives the angle at Earth's centre, for example 100
        // / 6371.01 ≈ 0.0157 rad.
        double angularDistance = distance / radius;
        // Spherical law of cosines using colatitudes; the result is the cosine of the end point's
        // colatitude. For example, from (0, 0) with bearing 90 it is 0, so the end latitude stays
        // 0.
        double tempLat =
                Math.cos(angularDistance)
                        * Math.cos((Math.PI / 2) - latRadians)
                        + Math.sin((Math.PI / 2) - latRadians)
                        * Math.sin(angularDistance)
                        * Math.cos(bearingRadians);
        double endColatitude = Math.acos(tempLat);
        double endLat = (Math.PI / 2) - endColatitude;
        // The sine rule gives the longitude change. Continuing the example, asin(sin 0.0157 × 1 /
        // 1) ≈ 0.0157 rad, about 0.899°, so the end point is (0, 0.899).
        double tempLon =
                Math.asin(Math.sin(angularDistance)
                        * Math.sin(bearingRadians) / Math.sin(endColatitude));
        double endLon = tempLon + lonRadians;
        return new LatLng(degreesFromRadians(endLat), degreesFromRadians(endLon));
    }

    private String formatTime(DateFormat timeFormat, boolean valid, Calendar time) {
        // Invalid events show "-" instead of a time.
        return valid ? timeFormat.format(time.getTime()) : "-";
    }

    public double degreesFromRadians(double radians) {
        // For example, π radians gives 180 degrees.
        return radians * (180. / Math.PI);
    }

    public double radiansFromDegrees(double degrees) {
        // For example, 90 degrees gives π / 2 radians.
        return degrees * (Math.PI / 180.);
    }
}
