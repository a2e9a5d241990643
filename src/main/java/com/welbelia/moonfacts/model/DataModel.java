/*
 * Keeps the app's central state: the current place, the recent and favorite places, the selected
 * date, display settings, and the computed sun and moon values. Activities, widgets and share
 * texts all read it. Construct it, call init(Application) once, then call load(Activity) before
 * any calculation. load reads the "Overview" preferences, and save() writes them back only after a
 * setter, a location fix or a list change has raised the dirty flag. Location fixes go from the
 * LocationManager through startGPS() and onLocationChanged() into the current place, which then
 * gets a time-zone lookup, background reverse geocoding, an observer notification and a widget
 * broadcast. doCalc() fills the sun and moon fields from the shared Calculator for the current
 * place and date, and the getters and share-text builders read those fields and that calculator's
 * latest run.
 */
package com.welbelia.moonfacts.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.welbelia.geo2timezone.timezonefinder.TimeZoneFinder;
import com.welbelia.geocoordinateconverter.GeoCoordinateConverter;
import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.Calculator;
import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.CelestialObjectPosition;
import com.welbelia.lunasolcallibrary.CelestialObjectRiseSet;
import com.welbelia.lunasolcallibrary.CelestialSeasons;
import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.lunasolcallibrary.eclipse.LunarEclipseCalculator;
import com.welbelia.lunasolcallibrary.eclipse.SolarEclipseCalculator;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.moonfacts.AddPlaceActivity;
import com.welbelia.moonfacts.Helpers;
import com.welbelia.moonfacts.MainActivity;
import com.welbelia.moonfacts.MoonFactsApp;
import com.welbelia.moonfacts.R;
import com.welbelia.moonfacts.TimeComps;
import com.welbelia.moonfacts.widgets.SunBasicWidgetProvider;
import com.welbelia.moonfacts.widgets.SunDetailsWidgetProvider;
import com.welbelia.moonfacts.widgets.SunSmallWidgetProvider;

import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Observers are told only about new location fixes, through setChanged() and notifyObservers() in
 * onLocationChanged(). As a LocationListener, this instance itself is registered with
 * requestLocationUpdates() and unregistered with removeUpdates().
 */
public class DataModel extends Observable implements LocationListener {


    /**
     * Request codes handed to ActivityCompat.requestPermissions, so that the activity's permission
     * callback can tell which request answered. checkAndInitLocationServices passes the location
     * code.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 1;
    public static final int PERMISSION_REQUEST_STORAGE = 2;

    /**
     * Chooses how getEquationOfTime() prints the value: Dec gives decimal minutes such as "-3.99
     * min", and MS gives minutes and seconds such as "-3:59". It is persisted as 0 for Dec and 1
     * for MS.
     */
    public enum EOTFormat {
        Dec,
        MS
    };

    /**
     * Chooses the unit used by formatDistance(). KM prints the calculator distance unchanged, and
     * MI multiplies it by 0.62137. It is persisted as 0 for KM and 1 for MI.
     */
    public enum DistUnit {
        KM,
        MI
    }

    /**
     * Used only as the initial capacity of the favorites list; nothing here caps how many
     * favorites can be added.
     */
    private static final int MAX_FAVORITES = 100;
    /**
     * Also the hard cap in addCurrentPlaceToRecentList(), which drops the oldest entry at index 0
     * once this many recents are held.
     */
    private static final int MAX_RECENTS = 25;
    private static final String PREFS_VERSION = "VERSION";
    /**
     * Written under PREFS_VERSION by save(). loadPreferences() wipes every preference whose stored
     * version differs, so raising this number resets all saved places and settings on the next
     * start.
     */
    private static final int prefsVersion = 2;
    private static final String FAVORITE_COUNT = "FAVCOUNT";
    private static final String SELECTED_FAVORITE = "SELECTEDFAV";
    private static final String PRO_VERSION = "PRO_VERSION";
    private static final String GEOCOORD_FORMAT = "GEOCOORD_FORMAT";
    private static final String EOT_FORMAT = "EOT_FORMAT";
    private static final String DIST_FORMAT = "DIST_FORMAT";
    private static final String MAP_ZOOM_LEVEL = "MAP_ZOOM_LEVEL";
    /**
     * Persisted flag telling whether the user should still be told about missing Play services; it
     * defaults to true when absent.
     */
    private static final String NOTIFY_USER_OF_MISSING_PLAY_SERVICES = "NOTIFY_USER";
    /**
     * The last fix is stored as floats and read back with getFloat, so coordinates restored from
     * preferences carry float precision only.
     */
    private static final String LAST_GPS_LATITUDE = "LASTGPSLAT";
    private static final String LAST_GPS_LONGITUDE = "LASTGPSLON";
    private static final String LAST_GPS_UPDATE = "LASTGPSUPDATE";
    private static final String LOCATION_SOURCE = "LOC_SRC";
    private static final String CURRENT_PLACE = "CURRENT_PLACE";
    /**
     * Persisted flag that defaults to true when absent. While it is set, loadPreferences()
     * re-resolves the time zone of every recent, favorite and current place, and afterwards it is
     * cleared so that the lookup runs once.
     */
    private static final String UPDATE_PLACE_TIMEZONE = "UPDATEPLACETZ2";
    private static final String WIDGET_TRANSPARENCY_LEVEL = "WIDGETTRANSPARENCYLEVEL";
    private static final String WIDGET_TRANSPARENT_BG = "WIDGETTRANSPARENTBG";
    private static final String WIDGET_BG_COLOR = "WIDGETBGCOLOR";
    private static final String WIDGET_TEXT_COLOR = "WIDGETTEXTCOLOR";
    private static final String WIDGET_LOOK = "WIDGETLOOK";
    private static final String WIDGET_BG = "WIDGETBG";
    /**
     * Holds the app version code seen at the last save. A different code at load time rebuilds the
     * city database through CityDatabase.init(true).
     */
    private static final String VERSION_CODE = "VERSION_CODE";

    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so the
     * position check runs on that thread. Build the model on the main thread, because the check
     * shows a dialog.
     */
    private Handler mPositionCheckHandler = new Handler();
    // asks the user what to do when no position arrived in time
    private Runnable mPositionCheckTimeTask = new Runnable() {
        @Override
        public void run() {
            // The timer has fired, so startPositionCheckTimer() may arm it again; without this
            // reset, "try again" would be ignored.
            mPositionCheckTimerActive = false;
            // Two overlapping checks must not stack dialogs. The flag is cleared in both button
            // handlers and on a failure while building the dialog.
            if (!mShowingPositionAlert) {
                mShowingPositionAlert = true;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                    builder.setMessage(R.string.noPositionFromGPS);
                    builder.setPositiveButton(R.string.selectCity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                stopGPS();
                                mShowingPositionAlert = false;
                                // With at least one favorite, the user picks from the list.
                                // Otherwise a new place must be added first. The cast assumes the
                                // parent activity is a MainActivity.
                                if (getFavoritePlaces().size() > 0) {
                                    ((MainActivity) mParentActivity).showPlaces();
                                } else {
                                    Intent addPlace = new Intent(mParentActivity, AddPlaceActivity.class);
                                    mParentActivity.startActivity(addPlace);
                                }
                            } catch (Exception ex) {
                                Log.e("MoonFacts", String.format("exception in AlertDialog::onClick() - %s", ex.getMessage()));
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mShowingPositionAlert = false;
                            // Only re-arms the 30 s check. Updates stopped earlier by pause() or a
                            // good fix are not restarted here.
                            startPositionCheckTimer(30);
                        }
                    });
                    builder.setTitle(R.string.NotificationTitle);
                    builder.show();
                } catch (Exception ex) {
                    // Clears the flag after a failure, for example a dialog on a finished
                    // activity, so that a later check can show the dialog again.
                    mShowingPositionAlert = false;
                    Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in position alert dialog - %s", ex.getMessage()));
                }
            }
        }
    };
    /**
     * True between postDelayed and either the run or stopPositionCheckTimer(). It stops a second
     * start from pushing the pending check further out.
     */
    private boolean mPositionCheckTimerActive = false;
    private boolean mShowingPositionAlert = false;
    private Application mApp = null;
    /**
     * Replaced on every load() call. save() reads preferences through it, the dialogs are built on
     * it, and broadcasts are sent through it, so until load() has run save() does nothing.
     */
    private Activity mParentActivity = null;

    /**
     * Field initialisers run before the constructor body, so this place already exists, with its
     * default time zone, when the constructor calls today().
     */
    private Place mCurrentPlace = new Place();
    private ArrayList<Place> mRecentPlaces;
    private ArrayList<Place> mFavoritePlaces;
    /**
     * Index into mFavoritePlaces, or -1 for none. It is persisted, and on load it is used only
     * when the location source is LOCATION_PLACES and the index is within range.
     */
    private int mSelectedFavorite;
    private LocationManager mLocationManager = null;
    private LocationProvider mGPSProvider = null;
    private LocationProvider mNetworkProvider = null;
    private boolean mMustUpdatePlaceTimezone = false;
    /**
     * Set by pause() when the selected date was the device's today, so that resume() moves the
     * date to the new "now". A user-chosen other day survives a pause and resume.
     */
    private boolean mMustUpdateDateOnResume = false;
    /**
     * The selected day, in the current place's time zone, as built by today() and re-zoned by
     * setPlace(). Every calculation reads its year, month and day.
     */
    private Calendar mCurrentDate = null;
    /**
     * The same instant as mCurrentDate when today() runs, expressed in UTC. setCurrentTimeUTC()
     * replaces it and raises mTimeChanged.
     */
    private Calendar mCurrentTimeUTC = null;
    private boolean mTimeChanged;
    private TimeZone mTimeZoneUTC = null;
    private TimeZoneFinder mTimeZoneFinder = null;
    /**
     * Makes load() a one-time operation. reload() clears it to force the preferences to be read
     * again.
     */
    private boolean mLoaded = false;
    private boolean mStartedGPS = false;
    /**
     * Raised by every persisted change and cleared by save() after it applies the editor, so
     * save() is cheap when nothing changed.
     */
    private boolean mDirty = false;
    private double mLastGPSLatitude;
    private double mLastGPSLongitude;
    private long mLastGPSUpdate;
    /**
     * Highest noon sun altitude over the year for the current latitude, recomputed by
     * updateMaxValues() whenever the place or position changes.
     */
    private double mMaxSunAltitude = 0;

    // sun data
    private Calendar mSunrise;
    private Calendar mSunNoon;
    private Calendar mSunset;
    private Calendar mCivilTwilightStart;
    private Calendar mCivilTwilightEnd;
    private Calendar mNauticalTwilightStart;
    private Calendar mNauticalTwilightEnd;
    private Calendar mAstronomicalTwilightStart;
    private Calendar mAstronomicalTwilightEnd;
    /**
     * Each flag says whether the matching calendar holds a real event for the day. The calendar
     * fields are filled even when their flag is false, so check the flag before showing them.
     */
    private boolean mSunriseValid;
    private boolean mSunNoonValid;
    private boolean mSunsetValid;
    private boolean mCivilTwilightValid;
    private boolean mNauticalTwilightValid;
    private boolean mAstronomicalTwilightValid;
    /**
     * Minutes, as printed by getEquationOfTime() in its "%.2f min" form.
     */
    private double mEquationOfTime;
    /**
     * Hours, as handed to Helpers.hoursToTimeComps by getDayLength().
     */
    private double mDayLength;
    private double mSunriseAzimuth;
    private double mSunsetAzimuth;
    private double mSunnoonAltitude;
    private double mSunnoonAzimuth;
    private double mSunDeclination;
    private double mSunDistance;

    // moon data
    private Calendar mMoonrise;
    private Calendar mMoonNoon;
    private Calendar mMoonset;
    private boolean mMoonriseValid;
    private boolean mMoonNoonValid;
    private boolean mMoonsetValid;
    private double mMoonriseAzimuth;
    private double mMoonsetAzimuth;
    private double mMoonnoonAltitude;
    private double mMoonDistance;
    private double mMoonDeclination;
    private int mMoonPhaseIdx;
    /**
     * Illuminated fraction from the calculator, times 100 and rounded half up: 0.284 gives 28 and
     * 0.285 gives 29.
     */
    private int mMoonPhasePercent;
    private Calendar mNextNewMoonDate;        // next new moon date
    private Calendar mNextFullMoonDate;       // next full moon date
    /**
     * Days since the most recent new moon, kept within one synodic month of 29.53 days; see
     * doCalc(Calendar).
     */
    private double mMoonAge;

    /**
     * True only while loadPreferences() runs. save() and updateWidgets() return early, so that
     * setPlace() calls during loading neither write half-loaded state back nor broadcast.
     */
    private boolean mLoadingPreferences = false;

    private final CelestialCalculator mCelestialCalculator = new CelestialCalculator();
    /**
     * Holds the results of the latest doCalc() run. The share and email builders read this
     * calculator again instead of the fields, so they reflect whichever doCalc overload ran last.
     */
    private Calculator mCalculator = new Calculator();
    /**
     * A separate calculator for doCalcMoon(). Computing per-day rows, for example for a month,
     * then never overwrites the results of mCalculator.
     */
    private Calculator mMonthCalculator = new Calculator();
    private boolean mShowingGPSAlert = false;
    /**
     * Formatted season start texts, filled only by calcSeasons(). They stay null until it has run.
     */
    private String mSpring;
    private String mSummer;
    private String mFall;
    private String mWinter;
    private String mPoweredBy;
    private String mPoweredByURL;
    /**
     * Set only when doCalc() finds that the selected day itself is a new or full moon; otherwise
     * they keep their previous value.
     */
    private Calendar mCurrentNewMoonDate;
    private Calendar mCurrentFullMoonDate;

    /**
     * Orders favorites by name in addPlace(). With TERTIARY strength, case and accents still
     * affect the order.
     */
    private Collator mCollator;
    private boolean mShowSunOverview;

    private GeoCoordinateFormatter mGeoCoordFormatter;
    private GeoCoordinateFormatter.Format mGeoCoordFormat;
    private EOTFormat mEotFormat;

    private LunarEclipseCalculator mLunarEclipseCalculator;
    private SolarEclipseCalculator mSolarEclipseCalculator;
    private DistUnit mDistUnit;
    private float mMapZoomLevel;
    private boolean mNotifyUserOfMissingPlayServices;
    /**
     * Overwritten by loadPreferences(). A stored value that is missing or unknown becomes UNKNOWN,
     * and load() then picks GPS or city selection.
     */
    private LocationSource mCurrentLocationSource = LocationSource.GPS_RECEIVER;
    private WidgetLook mWidgetLook;
    private boolean mIsProVersion;

    /**
     * Sets up defaults that do not need a Context. Anything that uses mApp, such as formatting,
     * saving or time-zone lookup, needs init(Application) first.
     */
    public DataModel() {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel()");
        // Must be set before today(), which converts the selected date to UTC with this zone.
        this.mTimeZoneUTC = TimeZone.getTimeZone("UTC");
        this.mRecentPlaces = new ArrayList<Place>(MAX_RECENTS);
        this.mFavoritePlaces = new ArrayList<Place>(MAX_FAVORITES);
        // -1 means no favorite is selected.
        this.mSelectedFavorite = -1;
        // Gives mCurrentDate a value right away, because getters such as getYear() and pause()
        // dereference it.
        today();
        mCollator = Collator.getInstance(Locale.getDefault());
        mCollator.setStrength(Collator.TERTIARY);
        mGeoCoordFormat = GeoCoordinateFormatter.Format.DMS;
        mEotFormat = EOTFormat.MS;
        mDistUnit = DistUnit.KM;
        mNotifyUserOfMissingPlayServices = true;
        mIsProVersion = false;
    }

    public boolean showSunOverview() {
        return mShowSunOverview;
    }

    public void setShowSunOverview(boolean showSunOverview) {
        mShowSunOverview = showSunOverview;
    }

    public LunarEclipseCalculator getLunarEclipseCalculator() {
        return mLunarEclipseCalculator;
    }

    public SolarEclipseCalculator getSolarEclipseCalculator() {
        return mSolarEclipseCalculator;
    }

    /**
     * Call once with the Application before load(). It wires the time-zone finder, the coordinate
     * formatter and both eclipse calculators, and it reads the powered-by strings used by the
     * share texts. Location providers are deliberately left null here.
     */
    public void init(Application app) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel init()");
        mApp = app;
        mTimeZoneFinder = new TimeZoneFinder(mApp.getApplicationContext());
        mGeoCoordFormatter = new GeoCoordinateFormatter(mApp);
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);    // do not yet initialize location providers in order to avoid a permission exception!

        mLunarEclipseCalculator = new LunarEclipseCalculator(app.getApplicationContext());
        mLunarEclipseCalculator.init();
        mSolarEclipseCalculator = new SolarEclipseCalculator(app.getApplicationContext());
        mSolarEclipseCalculator.init();

        // Runs with the still-default place, so mMaxSunAltitude gets a value before any position
        // is known.
        updateMaxValues();
        mPoweredBy = mApp.getString(R.string.poweredBy);
        mPoweredByURL = mApp.getString(R.string.poweredByURL);
        mShowSunOverview = false;
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel init() - done");
    }

    /**
     * Returns true when at least one location provider exists afterwards. If neither provider is
     * set and either location permission is missing, it asks for fine location and returns false;
     * the caller must try again after the permission result. Once a provider exists, it returns
     * true at once without checking permissions again.
     */
    public boolean checkAndInitLocationServices(Activity activity) {
        // Already-initialised providers count as success, even if the user has revoked permission
        // since.
        boolean result = (mGPSProvider == null && mNetworkProvider == null) ? false : true;

        // If the app does not have permission then the user will be prompted to grant permissions
        if ((mGPSProvider == null && mNetworkProvider == null) &&
            ((ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
             (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {

            // Both permissions are checked, but only fine location is requested.
            ActivityCompat.requestPermissions(activity,
                new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, DataModel.PERMISSION_REQUEST_LOCATION);
        }
        else if (mGPSProvider == null && mNetworkProvider == null) {
            result = initLocationProviders();      // only allowed to call api once we have permission
        }

        return result;
    }

    /**
     * Looks up the GPS and network providers separately, so a SecurityException on one still lets
     * the other be tried. It returns true if either was obtained.
     */
    public boolean initLocationProviders() {
        try {
            mGPSProvider = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.e("MoonFacts", "Failed to create GPS provider: " + e.getMessage());
        }
        try {
            mNetworkProvider = mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.e("MoonFacts", "Failed to create network location provider: " + e.getMessage());
        }
        return mGPSProvider != null || mNetworkProvider != null;
    }

    /**
     * Forces a full reload. It resets the current place first, so that state left over from before
     * cannot survive if the preferences hold no place.
     */
    public void reload(Activity parentActivity) {
        mLoaded = false;
        mCurrentPlace.reset();
        this.load(parentActivity);
    }


    /**
     * Loads only once; later calls load nothing until reload(). Every call keeps parentActivity,
     * which save(), the dialogs and the widget broadcasts use.
     */
    public void load(Activity parentActivity) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel load()");
        try {
            mParentActivity = parentActivity;
            if (!mLoaded) {
                if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel loading");

                // The zone database must be ready before loadPreferences(), because
                // updateTimeZone() resolves the zone IDs through it.
                ZoneInfoDB.getZoneInfoDB().init(parentActivity.getAssets());

                // Both lists are rebuilt from preferences; without clearing them, a reload would
                // duplicate every entry.
                mRecentPlaces.clear();
                mFavoritePlaces.clear();

                SharedPreferences prefs = parentActivity.getSharedPreferences("Overview", Context.MODE_PRIVATE);
                // While the flag is set, setPlace() inside loadPreferences() neither saves nor
                // broadcasts.
                mLoadingPreferences = true;
                this.loadPreferences(prefs);
                mLoadingPreferences = false;
                // Runs after the place is restored, so the selected date is rebuilt in the
                // restored place's time zone.
                today();

                // The GPS check depends on providers set by checkAndInitLocationServices(); when
                // none exist yet, city selection is chosen.
                if (mCurrentLocationSource == LocationSource.UNKNOWN) {    // should only apply after first installation
                    if (isGPSProviderEnabled()) {
                        mCurrentLocationSource = LocationSource.GPS_RECEIVER;
                    } else {
                        mCurrentLocationSource = LocationSource.CITY_SELECTOR;
                    }
                }

                // Applies the loaded pro flag to the enabled state of the sun widget providers.
                updateWidgetState();

                mLoaded = true;
            }
        } catch (Exception ex) {
            // Any failure leaves mLoaded false, so the next load() call tries again.
            if (MoonFactsApp.DO_LOG) Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in restorePreferences() - %s", ex.getMessage()));
        }
    }

    /*
    * loading of preferences must be guarded in order to avoid triggering updateWidget()
    */
    private boolean loadPreferences(SharedPreferences prefs) {
        // Returns true only when a saved current place with non-zero coordinates was restored. On
        // a preferences-version mismatch it wipes everything, sets default look, formats and zoom,
        // marks the state dirty and returns false before anything else is read.
        int i;
        boolean updateTimezones;
        boolean isPlaceSet = false;

        try {
            if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "loadPreferences");

            if (prefs.getInt(PREFS_VERSION, 0) != prefsVersion) {     // clear outdated
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                // Default widget look: dark blue background, text color -1 and transparency 255.
                // These are the same defaults used further down when the keys are absent.
                mWidgetLook = new WidgetLook(WidgetLook.BackgroundColor.BG_COLOR_DARK_BLUE,
                                             -1,
                                             255,
                                             false);
                mGeoCoordFormat = GeoCoordinateFormatter.Format.DMS;
                mEotFormat = EOTFormat.MS;
                // With no stored unit, en_US locales get miles and all others get kilometres.
                mDistUnit = getDefaultDistUnit();
                mMapZoomLevel = 14.0f;
                // Makes the next save() write the version key, so that the wipe happens only once.
                mDirty = true;
                return false;
            }

            // update city database on a version update
            PackageInfo packageInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            int savedVersionCode = prefs.getInt(VERSION_CODE, 0);
            // Also true on the first run after a wipe, when no code is stored and 0 is compared.
            if (currentVersionCode != savedVersionCode) {
                CityDatabase cityDB = new CityDatabase(mApp.getApplicationContext());
                cityDB.init(true);
                mDirty = true;
            }

            mSelectedFavorite = prefs.getInt(SELECTED_FAVORITE, -1);
            // Defaults to true, so after a wipe or on a first install every restored place gets
            // its time zone looked up.
            mMustUpdatePlaceTimezone = prefs.getBoolean(UPDATE_PLACE_TIMEZONE, true);
            mIsProVersion = prefs.getBoolean(PRO_VERSION, false);

            // Recents are stored under the keys "0", "1", ... in list order. Reading stops at the
            // first missing or empty key, or at the first entry that cannot be decoded.
            boolean restoreRecents = true;
            i = 0;
            while (restoreRecents) {
                try {
                    String encodedPlace = prefs.getString(Integer.toString(i), "");
                    restoreRecents = encodedPlace.length() > 0;
                    if (restoreRecents) {
                        Place recentPlace = (Place) Base64.decodeToObject(encodedPlace, Place.class);
                        // A recent place without a time zone gets one even when the one-time
                        // refresh is off.
                        updateTimezones = (mMustUpdatePlaceTimezone || recentPlace.getTimezone() == null);
                        if (updateTimezones) {
                            updateTimeZone(recentPlace);
                        }
                        mRecentPlaces.add(recentPlace);
                        i++;
                    }
                } catch (Exception ex1) {
                    Log.e("MoonFacts", "Failed to load recents: " + ex1.getMessage());
                    restoreRecents = false;     // stop reading recents after the first failure
                }
            }
            try {
                // -1 means the key is missing. Favorites live under "FAV0" up to "FAV" plus (count
                // - 1), and a bad or empty entry is skipped without ending the loop.
                int favCount = prefs.getInt(FAVORITE_COUNT, -1);
                if (favCount > 0) {
                    for (i = 0; i < favCount; ++i) {
                        String key = "FAV" + Integer.toString(i);
                        String encodedPlace = prefs.getString(key, "");
                        if (encodedPlace != null && encodedPlace.length() > 0) {
                            try {
                                Place favoritePlace = (Place) Base64.decodeToObject(encodedPlace, Place.class);
                                // Unlike recents, a favorite with a null time zone is not
                                // refreshed once the flag is cleared.
                                if (mMustUpdatePlaceTimezone) {
                                    updateTimeZone(favoritePlace);
                                }
                                mFavoritePlaces.add(favoritePlace);
                            } catch (Exception ex2) {
                                Log.e("MoonFacts", "Failed to load favorite place: " + ex2.getMessage());
                            }
                        }
                    }
                }

                String encodedPlace = prefs.getString(CURRENT_PLACE, "");
                if (encodedPlace.length() > 0) {
                    // Copies the decoded place, and copies it again for setPlace(), so the model
                    // does not hold the decoded object itself.
                    Place pl = new Place((Place) Base64.decodeToObject(encodedPlace, Place.class));
                    // A place with a latitude or longitude of exactly 0 is treated as never having
                    // been set and is ignored; the fallback below then applies.
                    if (pl.getLatitude() != 0 && pl.getLongitude() != 0) {
                        updateTimezones = mMustUpdatePlaceTimezone;
                        if (updateTimezones) {
                            updateTimeZone(pl);
                        }

                        setPlace(new Place(pl));
                        isPlaceSet = true;
                    }
                }

                mMustUpdatePlaceTimezone = false;       // do not update timezones again in the future

            } catch (NumberFormatException ex) {
                if (MoonFactsApp.DO_LOG) Log.e("MoonFacts", String.format(Locale.getDefault(), "NumberFormatException in restorePreferences() - %s", ex.getMessage()));
            }

            // Each enum is stored as a small integer. Missing or unknown values map to the
            // defaults inside the to... converters.
            mGeoCoordFormat = toGeoCoordFormat(prefs.getInt(GEOCOORD_FORMAT, -1));
            mEotFormat = toEotFormat(prefs.getInt(EOT_FORMAT, -1));
            mDistUnit = toDistFormat(prefs.getInt(DIST_FORMAT, -1));
            mMapZoomLevel = prefs.getFloat(MAP_ZOOM_LEVEL, 14.0f);
            mNotifyUserOfMissingPlayServices = prefs.getBoolean(NOTIFY_USER_OF_MISSING_PLAY_SERVICES, true);
            mCurrentLocationSource = toLocationSource(prefs.getInt(LOCATION_SOURCE, -1));

            if (!isPlaceSet) {       // fall back to the selected favorite or the last recent place
                // Restores the selected favorite only if the source is the place list and the
                // stored index is still inside the rebuilt favorites list.
                if (mCurrentLocationSource == LocationSource.LOCATION_PLACES && mSelectedFavorite != -1 && mFavoritePlaces.size() > mSelectedFavorite) {                                 // restore last used place
                    Place place = new Place(mFavoritePlaces.get(mSelectedFavorite));      // use a copy
                    setPlace(place);
                } else {    // default to last used position
                    if (mRecentPlaces.size() > 0) {                                 // restore last used place
                        // The newest recent is at the end of the list, because
                        // addCurrentPlaceToRecentList() appends.
                        Place place = new Place(mRecentPlaces.get(mRecentPlaces.size() - 1));      // use a copy
                        setPlace(place);
                    }
                }
            }

            // With no stored fix these default to 0, and startGPS() then copies them into the
            // place when the system has no last-known location.
            mLastGPSLatitude = prefs.getFloat(LAST_GPS_LATITUDE, 0.0f);
            mLastGPSLongitude = prefs.getFloat(LAST_GPS_LONGITUDE, 0.0f);
            mLastGPSUpdate = prefs.getLong(LAST_GPS_UPDATE, 0);

            // The old WIDGET_LOOK string is dropped once seen, since the look is now stored in
            // separate color and transparency keys.
            if (prefs.getString(WIDGET_LOOK, "").length() > 0) {      // remove outdated look if present
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(WIDGET_LOOK);
                editor.apply();
            }

            WidgetLook.BackgroundColor backgroundColor = WidgetLook.BackgroundColor.get(prefs.getInt(WIDGET_BG_COLOR, WidgetLook.BackgroundColor.BG_COLOR_UNDEF.getValue()));
            // BG_COLOR_UNDEF means no color index was saved, so it is derived from the older
            // background resource key, with dark blue as the default.
            if (backgroundColor == WidgetLook.BackgroundColor.BG_COLOR_UNDEF) {
                // migrate old resourceId to new index
                backgroundColor = WidgetLook.backgroundResourceId2BackgroundColor(prefs.getInt(WIDGET_BG, R.drawable.dark_blue_background));
            }

            int textColor = prefs.getInt(WIDGET_TEXT_COLOR, -1);
            boolean transparentBackground = prefs.getBoolean(WIDGET_TRANSPARENT_BG, false);
            int transparencyLevel = prefs.getInt(WIDGET_TRANSPARENCY_LEVEL, 255);
            // Rebuilt on every load, so getWidgetLook() returns an object only after load() has
            // reached this point.
            mWidgetLook = new WidgetLook(backgroundColor, textColor, transparencyLevel, transparentBackground);

        } catch (Exception ex) {
            if (MoonFactsApp.DO_LOG) Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in loadPreferences() - %s", ex.getMessage()));
        }

        return isPlaceSet;
    }

    /**
     * Writes everything held in memory to the "Overview" preferences in one editor. It does
     * nothing while preferences are loading, before load() has set a parent activity, or when
     * nothing is dirty. If a put throws, the entries written before it are still applied and the
     * dirty flag is still cleared.
     */
    public void save() {
        if (mLoadingPreferences) {
            if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "not saving because loading in progress");
            return;
        }
        try {
            if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "save");
            if (mParentActivity != null) {
                if (mDirty) {
                    if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "saving");
                    SharedPreferences prefs = mParentActivity.getSharedPreferences("Overview", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    try {
                        editor.putInt(PREFS_VERSION, prefsVersion);
                        editor.putBoolean(UPDATE_PLACE_TIMEZONE, mMustUpdatePlaceTimezone);
                        editor.putBoolean(PRO_VERSION, mIsProVersion);

                        // Each recent is stored under its key, which addCurrentPlaceToRecentList()
                        // set to the list index. That matches the "0", "1", ... keys that
                        // loadPreferences() reads in order.
                        for (Place pl : mRecentPlaces) {
                            try {
                                String placeDefinition = Base64.encodeObject(pl);
                                String key = pl.getKey();
                                // Recents without a key are skipped, because an empty or null key
                                // could not be read back.
                                if (key != null && key.length() > 0) {
                                    editor.putString(pl.getKey(), placeDefinition);
                                }
                            } catch (Exception ex) {
                                Log.e("MoonFacts", "Failed to save recent place - " + ex.getMessage());
                            }
                        }
                        // The count is the list size, while the loop below numbers only the
                        // entries that encoded successfully, so the loader must accept empty
                        // slots.
                        editor.putInt(FAVORITE_COUNT, mFavoritePlaces.size());

                        int i = 0;
                        for (Place pl : mFavoritePlaces) {
                            try {
                                String placeDefinition = Base64.encodeObject(pl);
                                String key = "FAV" + Integer.toString(i);
                                editor.putString(key, placeDefinition);
                                i++;
                            } catch (Exception ex) {
                                Log.e("MoonFacts", "Failed to save favorite place - " + ex.getMessage());
                            }
                        }

                        editor.putInt(GEOCOORD_FORMAT, fromGeoCoordFormat(mGeoCoordFormat));
                        editor.putInt(EOT_FORMAT, fromEotFormat(mEotFormat));
                        editor.putInt(DIST_FORMAT, fromDistFormat(mDistUnit));
                        editor.putFloat(MAP_ZOOM_LEVEL, mMapZoomLevel);
                        editor.putBoolean(NOTIFY_USER_OF_MISSING_PLAY_SERVICES, mNotifyUserOfMissingPlayServices);
                        editor.putInt(LOCATION_SOURCE, fromLocationSource(mCurrentLocationSource));
                        // Persisted so that loadPreferences() can restore the favorite when the
                        // source is LOCATION_PLACES.
                        editor.putInt(SELECTED_FAVORITE, mSelectedFavorite);

                        // The current place is saved under CURRENT_PLACE even without coordinates;
                        // loadPreferences() ignores it unless both are non-zero.
                        String placeDefinition = Base64.encodeObject(mCurrentPlace);
                        editor.putString(CURRENT_PLACE, placeDefinition);

                        editor.putFloat(LAST_GPS_LATITUDE, (float) mLastGPSLatitude);
                        editor.putFloat(LAST_GPS_LONGITUDE, (float) mLastGPSLongitude);
                        editor.putLong(LAST_GPS_UPDATE, mLastGPSUpdate);

                        // Records the running version so that the city database is rebuilt only
                        // after an update.
                        PackageInfo packageInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
                        int currentVersionCode = packageInfo.versionCode;
                        editor.putInt(VERSION_CODE, currentVersionCode);

                        // mWidgetLook is null until loadPreferences() has run, and then the look
                        // keys are left untouched.
                        if (mWidgetLook != null) {
                            editor.putInt(WIDGET_BG_COLOR, mWidgetLook.getBackgroundColorIdx());
                            editor.putInt(WIDGET_TEXT_COLOR, mWidgetLook.getTextColorId());
                            editor.putBoolean(WIDGET_TRANSPARENT_BG, mWidgetLook.hasTransparentBackground());
                            editor.putInt(WIDGET_TRANSPARENCY_LEVEL, mWidgetLook.getTransparencyLevel());
                        }

                    } catch (Exception ex) {
                        if (MoonFactsApp.DO_LOG)
                            Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in savePreferences() - %s", ex.getMessage()));
                    }

                    // apply() commits asynchronously, so a load right after this save may still
                    // see the old values on disk, although the same process reads its in-memory
                    // copy.
                    editor.apply();
                    mDirty = false;
                }
            }
        }
        catch (Exception ex)
        {
            if (MoonFactsApp.DO_LOG) Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in savePreferences() - %s", ex.getMessage()));
        }
    }

    /**
     * Pairs with pause(). If the user was looking at today when leaving, the date jumps to the
     * current day and time; otherwise the chosen date is kept.
     */
    public void resume() {
        if (mMustUpdateDateOnResume) {
            today();
        }
    }

    /**
     * Call when the screen leaves the foreground. It stops location updates and the pending
     * position check, persists dirty state, and notes whether today was on screen.
     */
    public void pause() {
        stopGPS();
        stopPositionCheckTimer();
        save();

        // remember if data model needs to be updated
        Calendar today = Calendar.getInstance();
        // Compares year, month and day, each read in its own calendar's time zone: the place zone
        // for mCurrentDate and the device zone for today.
        mMustUpdateDateOnResume = mCurrentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                                  mCurrentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                                  mCurrentDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * If both providers are off, it asks once, guarded by mShowingGPSAlert, whether to open the
     * location settings. Otherwise it applies the last-known fix right away and requests updates
     * when that fix is missing or older than two minutes. A started session also arms a 5 s
     * position check. Calling it while updates are already running does nothing.
     */
    public void startGPS(final Activity activity) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel::startGPS");
        // Also true when no provider was initialised, which happens before permission is granted,
        // so the user is sent to the settings in that case too.
        if (!isGPSProviderEnabled()) {
            if (!mShowingGPSAlert) {
                mShowingGPSAlert = true;
                (new AlertDialog.Builder(activity)).setMessage(R.string.GPSreceiverOFF)
                    .setPositiveButton(R.string.YES, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            try {
                                mShowingGPSAlert = false;
                                Intent action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(action);
                            } catch (Exception ex) {
                                Log.e("MoonFacts", String.format("exception in AlertDialog::onClick() - %s", ex.getMessage()));
                            }
                        }
                    })
                    .setNegativeButton(R.string.NO, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            mShowingGPSAlert = false;
                        }
                    })
                    .show();
            }
        } else {
            // mStartedGPS prevents duplicate registrations; stopGPS() clears it.
            if (!mStartedGPS && mLocationManager != null) {

                // The GPS provider wins over the network provider for the last-known lookup;
                // updates are requested from both below.
                String name = null;
                if (mGPSProvider != null)
                    name = mGPSProvider.getName();
                else if (mNetworkProvider != null)
                    name = mNetworkProvider.getName();

                if (name != null) {

                    // request last known position and restart location services
                    try {
                        boolean requestUpdate = true;
                        // Throws SecurityException when permission was withdrawn; the catch below
                        // logs it and starts nothing.
                        Location location = mLocationManager.getLastKnownLocation(name);
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            mCurrentPlace.setLatitude(latitude);
                            mCurrentPlace.setLongitude(longitude);
                            mLastGPSLatitude = latitude;
                            mLastGPSLongitude = longitude;
                            mLastGPSUpdate = location.getTime();
                            mDirty = true;
                            // A known fix becomes the newest recent place right away. Fixes
                            // delivered later through onLocationChanged() do not change the recent
                            // list.
                            addCurrentPlaceToRecentList();
                            updateMaxValues();
                            // Saves through updateWidgets() and tells the widgets to refresh with
                            // the new coordinates.
                            updateWidgets(mParentActivity);

                            // request location update only in case last known location is no more up to date
                            long tsNow = Calendar.getInstance().getTimeInMillis();
                            long tsLastUpdate = location.getTime();
                            // 120000 ms is two minutes. A fix taken at 10:00:00 and checked at
                            // 10:01:30 is 90000 ms old, so no update is requested and no timer is
                            // armed.
                            requestUpdate = (tsNow - tsLastUpdate) > 120000;

                            // Fills in city, state and country for the new coordinates in the
                            // background; see ReverseGeocodingTask.
                            new DataModel.ReverseGeocodingTask(mParentActivity).execute();
                        }
                        else   {
                            // Without a last-known fix, the place falls back to the stored last
                            // GPS position, which is 0/0 on a first run, and updates are
                            // requested.
                            mCurrentPlace.setLatitude(mLastGPSLatitude);
                            mCurrentPlace.setLongitude(mLastGPSLongitude);
                        }

                        if (requestUpdate) {
                            if (mGPSProvider != null) {
                                // The system delivers updates no more often than every 60000 ms
                                // and only after a move of at least 100 m.
                                mLocationManager.requestLocationUpdates(mGPSProvider.getName(), 60000, 100, this);
                                mStartedGPS = true;
                            }
                            if (mNetworkProvider != null) {
                                mLocationManager.requestLocationUpdates(mNetworkProvider.getName(), 60000, 100, this);
                                mStartedGPS = true;
                            }
                        }
                    }
                    catch (SecurityException ex) {
                        Log.e("MoonFacts", "Failed to get position due to a security exception: " + ex.getMessage());
                    }
                    // While updates run, the check fires 5 s later and asks the user what to do,
                    // unless a fix better than 500 m stops it first.
                    if (mStartedGPS) startPositionCheckTimer(5);
                }
            }
        }
    }

    /**
     * Unregisters this listener only when a session is active, so calling it twice is harmless.
     */
    private void stopGPS() {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel::stopGPS");
        if (mStartedGPS) {
            try {
                mLocationManager.removeUpdates(this);
            } catch (SecurityException ex) {
                Log.e("MoonFacts", "Failed to stop GPS: " + ex.getMessage());
            }
            mStartedGPS = false;
        }
    }

    public boolean hasStartedGPS() {
        return mStartedGPS;
    }

    /**
     * True when either provider exists and is switched on in the system settings. It is false
     * before initLocationProviders() has succeeded.
     */
    private boolean isGPSProviderEnabled() {
        return mGPSProvider != null && mLocationManager.isProviderEnabled(mGPSProvider.getName()) ||
               mNetworkProvider != null && mLocationManager.isProviderEnabled(mNetworkProvider.getName());
    }

    /**
     * Fills calcResult for a place other than the current one, such as a list row, for the
     * selected date mCurrentDate. Times are formatted in the place's zone, or the device zone when
     * it has none. It reuses mCalculator, so afterwards the share texts describe this place, not
     * the current one.
     */
    public void doCalc(Place place, CalcResult calcResult) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel::doCalc() for place:" + place.getName());
        // The place's UTC offset at the selected date, so daylight saving time at that date is
        // included.
        double utcDiff = TimeFormatter.getUTCDiff(place, mCurrentDate);
        mCalculator.calc(place.getLatitude(), place.getLongitude(), mCurrentDate, utcDiff);

        // get device preferred time format for output
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        TimeZone tz = place.getTimezone();
        if (tz == null) tz = TimeZone.getDefault();
        timeFormat.setTimeZone(tz);

        Calendar moonrise = convert2Calendar(mCalculator.moonrise(), tz);
        Calendar moonset = convert2Calendar(mCalculator.moonset(), tz);
        calcResult.sunrise = TimeFormatter.formatTime(timeFormat, mCalculator.sunriseValid(), convert2Calendar(mCalculator.sunrise(), tz));
        calcResult.sunset = TimeFormatter.formatTime(timeFormat, mCalculator.sunsetValid(), convert2Calendar(mCalculator.sunset(), tz));
        calcResult.moonrise = TimeFormatter.formatTime(timeFormat, mCalculator.moonriseValid(), moonrise);
        calcResult.moonset = TimeFormatter.formatTime(timeFormat, mCalculator.moonsetValid(), moonset);
        calcResult.moonphaseIdx = mCalculator.moonphaseIdx();
        calcResult.moonPercentage = mCalculator.moonPercentage();
        Calendar nowCal1 = Calendar.getInstance();
        Calendar nowCal2 = Calendar.getInstance();

        // an invalid rise or set time is replaced by the current time for the comparison
        if (!mCalculator.moonriseValid()) {
            moonrise = nowCal1;
        }
        if (!mCalculator.moonsetValid()) {
            moonset = nowCal2;
        }
        // With both moon times invalid, two calendars taken a moment apart are compared, so the
        // flag then reflects only when each was created.
        calcResult.moonriseBeforeMoonset = moonrise.before(moonset);
        calcResult.moonAge = mCalculator.moonAge();
    }

    public void doCalc() {
        doCalc(mCurrentDate);
    }

    /**
     * Recomputes every sun and moon field for the current place on the given date. The calendars
     * are built from the hour values by Convert.convert2Calendar around mCurrentDate. Positions,
     * azimuths and altitudes come from the CelestialCalculator at those instants in UTC. Call it
     * again after changing the place or date; nothing recomputes automatically.
     */
    public void doCalc(final Calendar date) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel::doCalc()");

        // Uses the offset that applies at the given date, so a date after a daylight saving change
        // gets its own offset.
        double utcDiff = TimeFormatter.getUTCDiff(mCurrentPlace, date);
        mCalculator.calc(mCurrentPlace.getLatitude(), mCurrentPlace.getLongitude(), date, utcDiff);

        // sun data
        mSunrise = convert2Calendar(mCalculator.sunrise());
        mSunriseValid = mCalculator.sunriseValid();
        mSunNoon = convert2Calendar(mCalculator.sunnoon());
        mSunNoonValid = mCalculator.sunnoonValid();
        mSunset = convert2Calendar(mCalculator.sunset());
        mSunsetValid = mCalculator.sunsetValid();
        mEquationOfTime = mCalculator.equationOfTime();
        mSunDeclination = mCalculator.sunDeclination();
        mSunDistance = mCalculator.sunDistance();
        mDayLength = mCalculator.sunDayLength();

        // moon data
        mMoonrise = convert2Calendar(mCalculator.moonrise());
        mMoonriseValid = mCalculator.moonriseValid();
        mMoonNoon = convert2Calendar(mCalculator.moonnoon());
        mMoonNoonValid = mCalculator.moonnoonValid();
        mMoonset = convert2Calendar(mCalculator.moonset());
        mMoonsetValid = mCalculator.moonsetValid();
        mMoonDeclination = mCalculator.moonDeclination();
        mMoonDistance = mCalculator.moonDistance();

        double lat = mCurrentPlace.getLatitude();
        double lon = mCurrentPlace.getLongitude();
        // Azimuths and altitudes are computed at the converted instants whether or not the valid
        // flags are set, so callers must check isSunriseValid() and the other flags first.
        CelestialObjectPosition cop = mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(mSunrise), lat, lon);
        mSunriseAzimuth = cop.azimuth;
        cop = mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(mSunNoon), lat, lon);
        mSunnoonAltitude = cop.altitude;
        mSunnoonAzimuth = cop.azimuth;
        // snap the noon azimuth to due south (180) or due north (0)
        double nsAzimuth = northernHemisphere() ? 180.0 : 0.0;
        // Values just under 360 are folded to their distance from north, so 355 becomes 5 and
        // lands near 0.
        double azimuthDiff = mSunnoonAzimuth > 350.0 ? Math.abs(mSunnoonAzimuth - 360.0) : mSunnoonAzimuth;
        // The azimuth snaps to the expected side when within 10 degrees of it, and to the opposite
        // side otherwise. In the north, 178 becomes 180 while 355 becomes 0. In the south, 358
        // becomes 0 while 182 becomes 180.
        if (Math.abs(azimuthDiff - nsAzimuth) < 10) {
            if (northernHemisphere()) {
                mSunnoonAzimuth = 180.0;
            } else {
                mSunnoonAzimuth = 0.0;
            }
        }
        else {
            if (!northernHemisphere()) {
                mSunnoonAzimuth = 180.0;
            } else {
                mSunnoonAzimuth = 0.0;
            }
        }

        cop = mCelestialCalculator.calcSunCelestialObjectPosition(convert2UTC(mSunset), lat, lon);
        mSunsetAzimuth = cop.azimuth;

        cop = mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(mMoonrise), lat, lon);
        mMoonriseAzimuth = cop.azimuth;
        cop = mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(mMoonNoon), lat, lon);
        mMoonnoonAltitude = cop.altitude;
        cop = mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(mMoonset), lat, lon);
        mMoonsetAzimuth = cop.azimuth;

        // The phase index feeds isNewMoon(), isFullMoon() and the phase strings; the percentage is
        // rounded half up.
        mMoonPhaseIdx = mCalculator.moonphaseIdx();
        mMoonPhasePercent = (int) (mCalculator.moonphase() * 100 + 0.5);

        mAstronomicalTwilightStart = convert2Calendar(mCalculator.astronomicalTwilightMorning());
        mAstronomicalTwilightEnd = convert2Calendar(mCalculator.astronomicalTwilightEvening());
        mAstronomicalTwilightValid = mCalculator.astronomicalTwilightValid();
        mNauticalTwilightStart = convert2Calendar(mCalculator.nauticalTwilightMorning());
        mNauticalTwilightEnd = convert2Calendar(mCalculator.nauticalTwilightEvening());
        mNauticalTwilightValid = mCalculator.nauticalTwilightValid();
        mCivilTwilightStart = convert2Calendar(mCalculator.civilTwilightMorning());
        mCivilTwilightEnd = convert2Calendar(mCalculator.civilTwilightEvening());
        mCivilTwilightValid = mCalculator.civilTwilightValid();

        // Index 0 is stored as the next new moon and index 1 as the next full moon.
        Calendar[] dates = mCelestialCalculator.calcNextFullNewMoonDates(date);
        mNextNewMoonDate = dates[0];
        mNextFullMoonDate = dates[1];

        Calendar now = Calendar.getInstance();
        // The moon age is measured at the current wall-clock time on the given date, not at
        // midnight. Both hour fields are set, and the 24-hour value set last decides.
        Calendar moonDate = (Calendar) date.clone();
        moonDate.set(Calendar.HOUR, now.get(Calendar.HOUR));
        moonDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        moonDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

        // Starting 30 days back, the first new moon found lies before the given moment, because
        // one lunation, 29.53 days, is shorter than 30 days. Its distance from the moment is the
        // age.
        Calendar moonDateMinus30Days = (Calendar) moonDate.clone();
        moonDateMinus30Days.add(Calendar.DATE, -30);
        Calendar[] moonDatesMinus30Days = mCelestialCalculator.calcNextFullNewMoonDates(moonDateMinus30Days);
        long diffMillis = moonDate.getTimeInMillis() - moonDatesMinus30Days[0].getTimeInMillis();
        long diffSeconds = diffMillis / 1000;
        long days = diffSeconds / (60 * 60 * 24);
        // Only whole hours of the remainder count. A gap of 459000 s is 5 days plus 27000 s, which
        // gives 7 whole hours, so the age is 5 + 7/24 = 5.29 days.
        double diffDays = days + (diffSeconds - (days * 24 * 60 * 60)) / (60 * 60) / 24.0;
        mMoonAge = diffDays;
        // Two new moons can fall into the 30-day window. If the earlier one is 29.8 days back, the
        // age becomes 29.8 - 29.53 = 0.27 days.
        if (mMoonAge > 29.53) {     // wrap around one synodic month
            mMoonAge -= 29.53;
        }

        // Searching from five days before mCurrentDate finds the new or full moon that belongs to
        // the current day, so its exact time can be shown.
        if (isNewMoon() || isFullMoon()) {      // also calculate date of this new and full moon
            Calendar startCalcCurrentMoon = (Calendar) mCurrentDate.clone();
            startCalcCurrentMoon.add(Calendar.DATE, -5);
            Calendar[] moonDatesCurrentMonth = mCelestialCalculator.calcNextFullNewMoonDates(startCalcCurrentMoon);
            if (isNewMoon()) {
                mCurrentNewMoonDate = moonDatesCurrentMonth[0];
            } else {
                mCurrentFullMoonDate = moonDatesCurrentMonth[1];
            }
        }
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "DataModel::doCalc() - done");
    }

    /**
     * Computes the moon row for one day at the current place with mMonthCalculator, so that the
     * main results of doCalc() stay untouched. Azimuths are "-" when the event is invalid. The age
     * is measured at 12:00 UTC of the day, using the same 30-day search and 29.53-day wrap as
     * doCalc(Calendar).
     */
    public void doCalcMoon(final Calendar date, CalcMoonResult calcResult) {
        // get data according to place timezone
        double lat = mCurrentPlace.getLatitude();
        double lon = mCurrentPlace.getLongitude();
        double utcDiff = TimeFormatter.getUTCDiff(mCurrentPlace, date);
        mMonthCalculator.calc(lat, lon, date, utcDiff);

        // get device preferred time format for output
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) tz = TimeZone.getDefault();
        timeFormat.setTimeZone(tz);
        Calendar moonrise = Convert.convert2Calendar(date, mMonthCalculator.moonrise());
        Calendar moonset = Convert.convert2Calendar(date, mMonthCalculator.moonset());
        calcResult.moonrise = TimeFormatter.formatTime(timeFormat, mMonthCalculator.moonriseValid(), moonrise);
        calcResult.moonset = TimeFormatter.formatTime(timeFormat, mMonthCalculator.moonsetValid(), moonset);
        // The azimuth is computed only for a valid event and shown with one decimal, for example
        // "97.3°".
        calcResult.moonriseAzimuth = mMonthCalculator.moonriseValid() ?
                formatDegrees(mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(moonrise), lat, lon).azimuth) :
                "-";
        calcResult.moonsetAzimuth = mMonthCalculator.moonsetValid() ?
                formatDegrees(mCelestialCalculator.calcMoonCelestialObjectPosition(convert2UTC(moonset), lat, lon).azimuth) :
                "-";

        int moonphaseIdx = mMonthCalculator.moonphaseIdx();
        // Rounded half up to a whole percent, as in doCalc().
        int moonPercentage = (int) (mMonthCalculator.moonphase() * 100 + 0.5);
        // noon of the given day in UTC
        Calendar datePlaceTab = Calendar.getInstance(mTimeZoneUTC);
        datePlaceTab.set(Calendar.YEAR, date.get(Calendar.YEAR));
        datePlaceTab.set(Calendar.MONTH, date.get(Calendar.MONTH));
        datePlaceTab.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        datePlaceTab.set(Calendar.HOUR_OF_DAY, 12);
        datePlaceTab.set(Calendar.MINUTE, 0);
        datePlaceTab.set(Calendar.SECOND, 0);
        Calendar datePlaceTabMinus30Days = (Calendar) datePlaceTab.clone();
        datePlaceTabMinus30Days.add(Calendar.DATE, -30);
        // As in doCalc(Calendar): index 0 of a search that starts 30 days earlier is the latest
        // new moon before noon of the day.
        Calendar[] moonDates = mCelestialCalculator.calcNextFullNewMoonDates(datePlaceTabMinus30Days);
        long diffMillis = datePlaceTab.getTimeInMillis() - moonDates[0].getTimeInMillis();
        long diffSeconds = diffMillis / 1000;
        long days = diffSeconds / (60 * 60 * 24);
        double diffDays = days + (diffSeconds - (days * 24 * 60 * 60)) / (60 * 60) / 24.0;
        calcResult.moonAge = diffDays;
        if (calcResult.moonAge > 29.53) {     // wrap around one synodic month
            calcResult.moonAge -= 29.53;
        }

        calcResult.phase = mApp.getApplicationContext().getString(Convert.moonPhaseIdx2StringResId(moonphaseIdx, false));
        calcResult.phaseIdx = moonphaseIdx;
        // Shows the age with one decimal and the illuminated percent, for example "5.3d/28%".
        calcResult.visibilityAge = String.format(Locale.getDefault(), "%.1fd/%d%%", calcResult.moonAge, moonPercentage);
        calcResult.percentage = moonPercentage;
    }

    /**
     * Turns a Julian Day into a UTC calendar with the standard Julian Day to Gregorian date
     * algorithm, including the Gregorian correction terms. For JD 2451545.0: Z = 2451545, alpha =
     * 15, A = 2451558, B = 2453082, beta = 6715, C = 429, epsilon = 14, D = 1, mu = 1 and nu =
     * 2000. The fraction is 0.5, so the result is 2000-01-01 12:00 UTC.
     */
    private Calendar seasonDate2CalendarUTC(double JD) {
        double Z = Math.floor(JD+0.5);

        double q = 1.86721625e6;
        double Gamma = 36524.25;

        double alpha = Math.floor((Z - q) / Gamma);
        double A = Z + 1 + alpha - Math.floor(alpha / 4);
        double B = A + 1524;

        double beta = Math.floor(( B-122.1 )/365.25);
        double C = B - (365*beta + Math.floor(beta/4));

        double epsilon = Math.floor(C/30.6001);
        double D = Math.floor( C + 0.5 ) - Math.floor(30.6001*epsilon);

        double mu = epsilon - 1 - 12 * Math.floor(epsilon/14);
        double nu = beta - 4715 - Math.floor((7+mu)/10);

        double frac = (JD + 0.5) - Math.floor(JD+0.5);
        double hours= frac*24.0;
        // Minutes are rounded from the fractional hour. A round-up to 60 carries into the hour, so
        // 6.9999 h gives 07:00 rather than 06:60.
        double minutes = Math.floor(Math.round((Math.abs(hours) - Math.floor(Math.abs(hours)))*60.0));
        if ( minutes == 60.0) { hours += 1; minutes=0.0; }

        int year = (int) nu;
        int month = (int) mu;
        int day = (int) D;
        int hour = (int) hours;
        int minute = (int) minutes;

        // The time zone is set before the fields, so the fields are read as UTC. Seconds are
        // zeroed, but milliseconds keep the value from getInstance().
        Calendar seasonDate = Calendar.getInstance();
        seasonDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        seasonDate.set(Calendar.YEAR, year);
        seasonDate.set(Calendar.MONTH, month - 1);
        seasonDate.set(Calendar.DAY_OF_MONTH, day );
        seasonDate.set(Calendar.HOUR_OF_DAY, hour);
        seasonDate.set(Calendar.MINUTE, minute );
        seasonDate.set(Calendar.SECOND, 0);
        return seasonDate;
    }

    /**
     * Fills the four season texts for the year of the given date, from the March equinox through
     * the December solstice, each formatted in the current place's zone. The fields keep the
     * astronomical order; getSeasons() swaps the labels for the southern hemisphere.
     */
    public void calcSeasons(Calendar date) {
        int year = date.get(Calendar.YEAR);

        double JDMS = CelestialSeasons.calcMarchEquinox(year);
        mSpring = formatSeason(JDMS);

        double JDJS = CelestialSeasons.calcJuneSolstice(year);
        mSummer = formatSeason(JDJS);

        double JDSE = CelestialSeasons.calcSeptemberEquinox(year);
        mFall = formatSeason(JDSE);

        double JDDS = CelestialSeasons.calcDecemberSolstice(year);
        mWinter = formatSeason(JDDS);
    }

    /**
     * Converts the Julian Day to UTC through Convert, moves it into the current place's zone, and
     * prints the long date and the time there, for example "<long date> - <time>".
     */
    private String formatSeason(double JD) {
        Calendar calUTC = Convert.double2CalendarUTC(JD);
        Calendar seasonDate = utc2selectedTz(calUTC);
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) tz = TimeZone.getDefault();
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        timeFormat.setTimeZone(tz);
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(mApp.getApplicationContext());
        dateFormat.setTimeZone(tz);
        return String.format(Locale.getDefault(), "%s - %s", dateFormat.format(seasonDate.getTime()), timeFormat.format(seasonDate.getTime()));
    }

    /**
     * Finds the most recent solstice before mCurrentDate: December of this year, else June of this
     * year, else December of last year. In the north a December solstice is the winter one; in the
     * south it is the summer one. A northern date of 10 March 2000 passes over December 2000 and
     * June 2000, so the result is December 1999, which counts as winter.
     */
    public Solstice calcLastSolstice() {
        boolean lastDecemberSolstice = true;
        boolean isWinterSolstice = true;

        int year = mCurrentDate.get(Calendar.YEAR);
        double JD = CelestialSeasons.calcDecemberSolstice(year);
        Calendar lastSolsticeDate = seasonDate2CalendarUTC(JD);
        // The December solstice of this year is already past, so it is the answer and the flags
        // stay as initialised.
        if (lastSolsticeDate.before(mCurrentDate)) {    // last solstice occured in this year
        }
        else {  // check with June solstice. Last solstice occured in June of this year or December of last year
            JD = CelestialSeasons.calcJuneSolstice(year);
            lastSolsticeDate = seasonDate2CalendarUTC(JD);
            if (lastSolsticeDate.before(mCurrentDate)) {    // last solstice occured in June of this year
                lastDecemberSolstice = false;
            } else {    // last solstice occured in December of last year
                JD = CelestialSeasons.calcDecemberSolstice(year - 1);
                lastSolsticeDate = seasonDate2CalendarUTC(JD);
            }
        }
        if (mCurrentPlace.northernHemisphere()) {
            isWinterSolstice = lastDecemberSolstice;
        }
        else {  // southern hemisphere
            isWinterSolstice = !lastDecemberSolstice;
        }
        return new Solstice(lastSolsticeDate, isWinterSolstice);
    }

    /**
     * Finds the first solstice after mCurrentDate: June of this year, else December of this year,
     * else June of next year. Only the middle case is a December solstice. A northern date in
     * August therefore yields December of this year, which counts as winter.
     */
    public Solstice calcNextSolstice() {
        boolean nextDecemberSolstice = false;
        boolean isWinterSolstice = true;

        int year = mCurrentDate.get(Calendar.YEAR);
        double JD = CelestialSeasons.calcJuneSolstice(year);
        Calendar nextSolsticeDate = seasonDate2CalendarUTC(JD);
        if (mCurrentDate.before(nextSolsticeDate)) {    // next solstice occurs in this year
        }
        else {  // check with December solstice. Next solstice occurs in December of this year or June of next year
            JD = CelestialSeasons.calcDecemberSolstice(year);
            nextSolsticeDate = seasonDate2CalendarUTC(JD);
            if (mCurrentDate.before(nextSolsticeDate)) {    // next solstice occurs in December of this year
                nextDecemberSolstice = true;
            }
            else {  // next solstices occurs in June of next year
                JD = CelestialSeasons.calcJuneSolstice(year + 1);
                nextSolsticeDate = seasonDate2CalendarUTC(JD);
            }
        }
        if (mCurrentPlace.northernHemisphere()) {
            isWinterSolstice = nextDecemberSolstice;
        }
        else {  // southern hemisphere
            isWinterSolstice = !nextDecemberSolstice;
        }
        return new Solstice(nextSolsticeDate, isWinterSolstice);
    }


    /**
     * Reverse-geocodes the current coordinates off the main thread and writes the city, state,
     * country and name into the Place it read. It does not notify observers or save, so the names
     * show up at the next redraw or save.
     */
    private class ReverseGeocodingTask extends AsyncTask<Void, Void, Void> {
        Context mContext;

        ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Geocoder geocoder = new Geocoder(mContext);
            // The Place is read when the background work starts, and the names go into that object
            // even if setPlace() has swapped in another place meanwhile.
            Place place = DataModel.this.getPlace();
            double latitude = place.getLatitude();
            double longitude = place.getLongitude();

            List<Address> addresses = null;

            try {
                // Asks for at most one address. On an IOException, for example with no network,
                // addresses stays null and the place is left unchanged.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException ex1) {
                // Catch network or other IO problems.
                ex1.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String locality = address.getLocality();

                place.setCity(locality);
                place.setState(address.getAdminArea());
                place.setCountry(address.getCountryName());
                // A null locality gives an empty name, which getTweetLocation() treats as "no
                // name" and then falls back to the formatted address or the coordinates.
                place.setName(locality == null ? "" : locality);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Provider on/off changes are ignored; startGPS() checks the provider state itself when it
     * runs.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Applies each fix to the current place, starts a name lookup, and refreshes the time zone
     * unless the user set it by hand. It then updates the peak sun altitude, records the fix for
     * the next start and notifies observers. A fix better than 500 m ends the session and the
     * position check; coarser fixes keep updates running until the 5 s check fires. Widgets are
     * refreshed last, which also saves.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onLocationChanged()");

        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            mCurrentPlace.setLatitude(latitude);
            mCurrentPlace.setLongitude(longitude);

            // lookup name, country and state
            new DataModel.ReverseGeocodingTask(mParentActivity).execute();

            // update time zone
            boolean tzSetByHand = mCurrentPlace.isTimezoneSetByUser();
            // A zone chosen through setCurrentPlaceTimeZone() survives later fixes.
            if (!tzSetByHand) {
                updateTimeZone(mCurrentPlace);
            }
            updateMaxValues();

            // update last GPS position received
            mLastGPSLatitude = latitude;
            mLastGPSLongitude = longitude;
            mLastGPSUpdate = location.getTime();
            mDirty = true;
            // Observable only notifies after setChanged(), so this call is required for observers
            // to hear about the fix.
            setChanged();
            notifyObservers();
            // Accuracy is the radius in metres, so a 30 m fix stops updates and a 1200 m fix keeps
            // them running.
            if (location.getAccuracy() < 500.0f) {
                stopGPS();
                stopPositionCheckTimer();
            }
            updateWidgets(mParentActivity);
        }
        catch(Exception ex) {
            if (MoonFactsApp.DO_LOG) Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in onLocationChanged() - %s", ex.getMessage()));
        }
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onLocationChanged() - done");
    }

    public String getFormattedCurrentLocation() {
        return getFormattedLocation(mCurrentPlace);
    }

    /**
     * Joins the non-empty city, state and country with ", ". The state is left out when it equals
     * the city, and state and country are added only after something is already there. A place
     * with only a state and a country gives "", which makes getTweetLocation() fall back to the
     * coordinates.
     */
    public static String getFormattedLocation(Place place) {
        String location = "";
        String city = place.getCity();
        if (city != null && city.length() > 0) {
            location += city;
        }
        String state = place.getState();
        if (state != null && state.length() > 0 && !state.equals(city)) {
            if (location.length() > 0) {
                location += ", " + state;
            }
        }

        String country = place.getCountry();
        if (country != null && country.length() > 0) {
            if (location.length() > 0) {
                location += ", " + country;
            }
        }
        return location;
    }

    public String getFormattedCurrentLatLon() {
        return getFormattedLatLon(mCurrentPlace);
    }

    /**
     * DMS, DegDec and MinDec print latitude and longitude separated by three spaces. MGRS and UTM
     * print one grid string, or the conversion-error text when the converter rejects the
     * coordinates with an IllegalArgumentException.
     */
    public String getFormattedLatLon(Place place) {
        String latLon = "";

        switch (mGeoCoordFormat) {
            case DMS:
            case DegDec:
            case MinDec:
                latLon = getFormattedCurrentLatitude(place) + "   " + getFormattedCurrentLongitude(place);
                break;
            case MGRS:
                try {
                    GeoCoordinateConverter gcc = new GeoCoordinateConverter();
                    latLon = gcc.latLon2MGRS(place.getLatitude(), place.getLongitude());
                }
                catch (IllegalArgumentException ex) {
                    latLon = mApp.getApplicationContext().getString(R.string.conversionError);
                }
                break;
            case UTM:
                try {
                    GeoCoordinateConverter gcc = new GeoCoordinateConverter();
                    latLon = gcc.latLon2UTM(place.getLatitude(), place.getLongitude());
                } catch (IllegalArgumentException ex) {
                    latLon = mApp.getApplicationContext().getString(R.string.conversionError);
                }
                break;
            default:
                break;
        }
        return latLon;
    }

    private String getFormattedCurrentLatitude(Place place) {
        return formatLatitude(place);
    }

    private String getFormattedCurrentLongitude(Place place) {
        return formatLongitude(place);
    }

    private String formatLatitude(Place place) {
        return mGeoCoordFormatter.formatLatitude(place.getLatitude(), mGeoCoordFormat);
    }

    private String formatLongitude(Place place) {
        return mGeoCoordFormatter.formatLongitude(place.getLongitude(), mGeoCoordFormat);
    }

    public EOTFormat getEotFormat() {
        return mEotFormat;
    }

    /**
     * Like the other setters here, it only marks the state dirty; the change reaches storage at
     * the next save(), for example from pause().
     */
    public void setEotFormat(EOTFormat eotFormat) {
        mEotFormat = eotFormat;
        mDirty = true;
    }

    public DistUnit getDistUnit() {
        return mDistUnit;
    }

    public void setDistUnit(DistUnit distUnit) {
        mDistUnit = distUnit;
        mDirty = true;
    }

    /**
     * For callers that changed a place or list obtained by reference and need the next save() to
     * write it.
     */
    public void setDirtyFlag() {
        mDirty = true;
    }

    public float getMapZoomLevel() {
        return mMapZoomLevel;
    }

    public void setMapZoomLevel(float mapZoomLevel) {
        mMapZoomLevel = mapZoomLevel;
        mDirty = true;
    }

    public GeoCoordinateFormatter.Format getGeoCoordFormat() {
        return mGeoCoordFormat;
    }

    public void setGeoCoordFormat(GeoCoordinateFormatter.Format geoCoordFormat) {
        mGeoCoordFormat = geoCoordFormat;
        mDirty = true;
    }

    public LocationSource getCurrentLocationSource() {
        return mCurrentLocationSource;
    }

    public void setCurrentLocationSource(LocationSource locationSource) {
        mCurrentLocationSource = locationSource;
        mDirty = true;
    }

    public Place getPlace() {
        return mCurrentPlace;
    }

    /**
     * Stores the given object itself, not a copy, so callers should pass a copy, as
     * loadPreferences() does. The selected date is moved into the new zone while keeping its
     * instant. The peak altitude is recomputed and widgets are refreshed, which also saves; the
     * sun and moon fields wait for the next doCalc().
     */
    public void setPlace(Place place) {
        mCurrentPlace = place;
        mCurrentDate.setTimeZone(mCurrentPlace.getTimezone());
        mDirty = true;
        updateMaxValues();
        updateWidgets(mParentActivity);
    }

    public Calendar getSunrise() { return mSunrise; }
    public boolean isSunriseValid() { return mSunriseValid; }
    public Calendar getSunNoon() { return mSunNoon; }
    public boolean isSunNoonValid() { return mSunNoonValid; }
    public Calendar getSunset() { return mSunset; }
    public boolean isSunsetValid() { return mSunsetValid; }
    public String getSunriseAzimuth() { return formatDegrees(mSunriseAzimuth); }
    public double getSunriseAzimuthValue() { return mSunriseAzimuth; }
    public String getSunsetAzimuth() { return formatDegrees(mSunsetAzimuth); }
    public double getSunsetAzimuthValue() { return mSunsetAzimuth; }
    public String getSunnoonAltitude() { return formatDegrees(mSunnoonAltitude); }
    public String getSunnoonAzimuth() {
        return formatDegrees(mSunnoonAzimuth);
    }
    public double getSunnoonAzimuthValue() { return mSunnoonAzimuth; }

    /**
     * True only when doCalc() snapped the noon azimuth to 180, that is, when the sun culminates in
     * the south.
     */
    public boolean isSunnoonAzimuthInSouth() {
        return (mSunnoonAzimuth == 180.0);
    }
    public double getMaxSunAltitude() { return mMaxSunAltitude; }
    /**
     * In MS form, the minutes are truncated and the seconds rounded from the remainder, with a
     * round-up to 60 carried into the minutes. -3.99 gives 59.4 s, printed "-3:59"; -3.995 gives
     * 59.7 s, which rounds to 60 and is printed "-4:00".
     */
    public String getEquationOfTime() {
        if (mEotFormat == EOTFormat.Dec) {
            return String.format(Locale.getDefault(), "%.2f min", mEquationOfTime);
        } else {
            String sign = mEquationOfTime < 0 ? "-" : "";
            int min = Math.abs((int) mEquationOfTime);
            long sec = Math.round((Math.abs(mEquationOfTime) - min) * 60);
            if (sec == 60) { min += 1; sec = 0; }
            return String.format(Locale.getDefault(), "%s%d:%02d", sign, min, sec);
        }
    }
    public String getSunDeclination() { return formatDegrees(mSunDeclination); }
    public String getSunDistance() { return formatDistance(mSunDistance); }
    public String getDayLength() { return getDayLengthString(mDayLength, false); }
    /**
     * The compact form has no spaces, such as "12h05m30s". The spaced form pads the hours to two
     * characters, such as "12h 05m 30s" or " 9h 05m 30s", which is why the share text trims its
     * start.
     */
    public static String getDayLengthString(double dayLength, boolean compactRepresentation) {
        TimeComps timeComps = Helpers.hoursToTimeComps(dayLength);
        if (compactRepresentation) {
            return String.format(Locale.getDefault(), "%dh%02dm%02ds", timeComps.hours, timeComps.minutes, timeComps.seconds);
        }
        else {
            return String.format(Locale.getDefault(), "%2dh %02dm %02ds", timeComps.hours, timeComps.minutes, timeComps.seconds);
        }
    }

    public String getDayLengthDiffString() {
        return getDayLengthDiffString(mCurrentDate);
    }

    private String getDayLengthDiffString(Calendar date) {
        Calendar previousDate = (Calendar) date.clone();
        previousDate.add(Calendar.DAY_OF_MONTH, -1);
        return getDayLengthDiffString(previousDate, date);
    }

    /**
     * Returns the change in day length from previousDate to date at the current place. Both
     * lengths are set minus rise, taken from calcSunRiseSet, and are passed through TimeComps
     * before subtracting. For example, 12h 03m 10s against 12h 00m 55s gives "+2m 15s".
     */
    public String getDayLengthDiffString(Calendar previousDate, Calendar date) {
        double lat = mCurrentPlace.getLatitude();
        double lon = mCurrentPlace.getLongitude();

        CelestialObjectRiseSet riseSetPrevious = mCelestialCalculator.calcSunRiseSet(previousDate,lat, lon);
        double dayLengthPrevious = riseSetPrevious.set - riseSetPrevious.rise;

        CelestialObjectRiseSet riseSetDate = mCelestialCalculator.calcSunRiseSet(date, lat, lon);
        double dayLength = riseSetDate.set - riseSetDate.rise;
        // Both lengths go through TimeComps before subtracting, so they are compared at the same
        // resolution that is later printed.
        TimeComps timeComps1 = Helpers.hoursToTimeComps(dayLength);
        TimeComps timeComps2 = Helpers.hoursToTimeComps(dayLengthPrevious);
        double diffHours = Helpers.timeCompsToHours(timeComps1) - Helpers.timeCompsToHours(timeComps2);
        // A difference of exactly zero would get "-", but it leaves no non-zero part below and so
        // returns "0s".
        String sign = diffHours > 0 ? "+" : "-";
        diffHours = Math.abs(diffHours);

        TimeComps timeCompsDiff = Helpers.hoursToTimeComps(diffHours);

        // Only the largest non-zero unit and the ones after it are printed: "+1h 02m 03s", "-4m
        // 05s" or "+7s".
        if (timeCompsDiff.hours != 0) {
            return String.format(Locale.getDefault(), "%s%dh %02dm %02ds", sign, timeCompsDiff.hours, timeCompsDiff.minutes, timeCompsDiff.seconds);
        } else if (timeCompsDiff.minutes != 0) {
            return String.format(Locale.getDefault(), "%s%dm %02ds", sign, timeCompsDiff.minutes, timeCompsDiff.seconds);
        } else if (timeCompsDiff.seconds != 0) {
            return String.format(Locale.getDefault(), "%s%ds", sign, timeCompsDiff.seconds);
        }
        return "0s";
    }

    public Calendar getMoonrise() { return mMoonrise; }
    public boolean isMoonriseValid() { return mMoonriseValid; }
    public Calendar getMoonNoon() { return mMoonNoon; }
    public boolean isMoonNoonValid() { return mMoonNoonValid; }
    public Calendar getMoonset() { return mMoonset; }
    public boolean isMoonsetValid() { return mMoonsetValid; }
    public String getMoonriseAzimuth() { return formatDegrees(mMoonriseAzimuth); }
    public double getMoonriseAzimuthValue() { return mMoonriseAzimuth; }
    public String getMoonsetAzimuth() { return formatDegrees(mMoonsetAzimuth); }
    public double getMoonsetAzimuthValue() { return mMoonsetAzimuth; }
    public String getMoonnoonAltitude() { return formatDegrees(mMoonnoonAltitude); }
    public double getMoonAge() { return mMoonAge; }
    public String getMoonDeclination() { return formatDegrees(mMoonDeclination); }
    public String getMoonDistance() { return formatDistance(mMoonDistance); }
    public Calendar getAstronomicalTwilightStart() { return mAstronomicalTwilightStart; }
    public Calendar getAstronomicalTwilightEnd() { return mAstronomicalTwilightEnd; }
    public Calendar getNauticalTwilightStart() { return mNauticalTwilightStart; }
    public Calendar getNauticalTwilightEnd() { return mNauticalTwilightEnd; }
    public Calendar getCivilTwilightStart() { return mCivilTwilightStart; }
    public Calendar getCivilTwilightEnd() { return mCivilTwilightEnd; }
    public boolean isAstronomicalTwilightValid() { return mAstronomicalTwilightValid; }
    public boolean isNauticalTwilightValid() { return mNauticalTwilightValid; }
    public boolean isCivilTwilightValid() { return mCivilTwilightValid; }
    public int getMoonPhaseIdx() { return mMoonPhaseIdx; }
    public int getMoonPhasePercent() { return mMoonPhasePercent; }
    public Calendar getNextNewMoonDate() { return mNextNewMoonDate; }
    public Calendar getNextFullMoonDate() { return mNextFullMoonDate; }

    public Calendar getCurrentDate() {
        return mCurrentDate;
    }

    /**
     * Swaps in the calendar object without copying it, marking dirty or recomputing; call doCalc()
     * afterwards to refresh the results.
     */
    public void setCurrentDate(Calendar date) { mCurrentDate = date; }

    public Calendar getCurrentTimeUTC() {
        return mCurrentTimeUTC;
    }

    /**
     * Raises mTimeChanged, which stays set until setTimeChanged(false) or today().
     */
    public void setCurrentTimeUTC(Calendar date) { mCurrentTimeUTC = date; mTimeChanged = true; }

    public boolean isTimeChanged() { return mTimeChanged; }
    public void setTimeChanged( boolean timeChanged ) { mTimeChanged = timeChanged; }
    /**
     * Compares the day, month and year fields, each read in its own calendar's time zone.
     */
    public boolean isCurrentDate( Calendar date)    {
        return date.get(Calendar.DAY_OF_MONTH) == getDay() &&
               date.get(Calendar.MONTH) == getMonth() &&
               date.get(Calendar.YEAR) == getYear();
    }
    public int getYear() { return mCurrentDate.get(Calendar.YEAR); }
    public int getMonth() { return mCurrentDate.get(Calendar.MONTH); }
    public int getDay() { return mCurrentDate.get(Calendar.DAY_OF_MONTH); }
    /**
     * Returns the device zone, not the current place's zone.
     */
    public TimeZone getCurrentTimezone() {
        return TimeZone.getDefault();
    }

    /**
     * Marks the zone as set by the user, so onLocationChanged() no longer replaces it. The
     * selected date moves into the zone with its instant kept, and widgets are refreshed, which
     * also saves. That save runs before the dirty flag is raised here, so this change is written
     * only when an earlier change had already made the state dirty.
     */
    public void setCurrentPlaceTimeZone(TimeZone tz) {
        mCurrentPlace.setTimezone(tz);
        mCurrentDate.setTimeZone(tz);
        mCurrentPlace.setTimezoneSetByUser(true);
        updateWidgets(mParentActivity);
        mDirty = true;
    }

    /**
     * Looks up the zone ID for the coordinates and resolves it through ZoneInfoDB, which load()
     * prepares. An empty or unknown ID leaves the place's zone and user flag unchanged, and a
     * found zone clears the user flag.
     */
    public void updateTimeZone(Place place) {
        String tzID = mTimeZoneFinder.findTimeZone(place.getLatitude(), place.getLongitude());
        if (tzID != null && tzID.length() > 0) {
            TimeZone tz = ZoneInfoDB.getZoneInfoDB().getTimeZone(tzID);
            if (tz != null) {
                place.setTimezone(tz);
                place.setTimezoneSetByUser(false);
            }
        }
    }

    /**
     * Returns the live list. Callers that change it must call setDirtyFlag() for the change to be
     * saved.
     */
    public ArrayList<Place> getFavoritePlaces() {
        return mFavoritePlaces;
    }

    /**
     * Does not mark the state dirty, so the index is written only with the next save that
     * something else triggers.
     */
    public void  setSelectedFavoriteIndex(int selectedFavorite) {
        mSelectedFavorite = selectedFavorite;
    }


    // E N U M   C H A N G E   M E T H O D S

    private static GeoCoordinateFormatter.Format toGeoCoordFormat(final int idx) {
        // Maps stored integers back to coordinate formats. -1, 0 and any unknown value give DMS.
        GeoCoordinateFormatter.Format result = GeoCoordinateFormatter.Format.DMS;
        switch (idx) {
            default:
            case -1:     // invalid index
            case 0:
                result = GeoCoordinateFormatter.Format.DMS;
                break;
            case 1:
                result = GeoCoordinateFormatter.Format.MinDec;
                break;
            case 2:
                result = GeoCoordinateFormatter.Format.DegDec;
                break;
            case 3:
                result = GeoCoordinateFormatter.Format.MGRS;
                break;
            case 4:
                result = GeoCoordinateFormatter.Format.UTM;
                break;
        }
        return result;
    }

    /**
     * The numbers are persisted and must stay paired with toGeoCoordFormat(); renumbering would
     * reinterpret saved settings.
     */
    private static int fromGeoCoordFormat(final GeoCoordinateFormatter.Format format) {
        int result = -1;
        switch (format) {
            case DMS:
                result = 0;
                break;
            case MinDec:
                result = 1;
                break;
            case DegDec:
                result = 2;
                break;
            case MGRS:
                result = 3;
                break;
            case UTM:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * -1 and unknown values keep the default, MS.
     */
    private static EOTFormat toEotFormat(final int idx) {
        EOTFormat format = EOTFormat.MS;
        switch (idx) {
            default:
            case -1:    // default
                break;
            case 0:
                format = EOTFormat.Dec;
                break;
            case 1:
                format = EOTFormat.MS;
                break;
        }
        return format;
    }

    private static int fromEotFormat(EOTFormat eotFormat) {
        int result = -1;
        switch (eotFormat) {
            case Dec:
                result = 0;
                break;
            case MS:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * -1, meaning no stored value, picks the locale default. 0 is KM and 1 is MI, and any other
     * number also yields MI.
     */
    private DistUnit toDistFormat(final int idx) {
        DistUnit result = DistUnit.MI;
        switch (idx) {
            case -1:
                result = getDefaultDistUnit();
                break;
            case 0:
                result = DataModel.DistUnit.KM;
                break;
            case 1:
                result = DataModel.DistUnit.MI;
                break;
        }
        return result;
    }

    /**
     * Persisted values paired with toDistFormat(): KM is 0 and MI is 1.
     */
    private static int fromDistFormat(DistUnit distUnit) {
        int result = -1;
        switch (distUnit) {
            case KM:
                result = 0;
                break;
            case MI:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Missing or unknown values give UNKNOWN, which load() replaces with GPS or city selection
     * depending on whether a provider is enabled.
     */
    private static LocationSource toLocationSource(final int idx) {
        LocationSource source = LocationSource.UNKNOWN;
        switch (idx) {
            default:
            case -1:    // default
                break;
            case 0:
                source = LocationSource.CITY_SELECTOR;
                break;
            case 1:
                source = LocationSource.GPS_RECEIVER;
                break;
            case 2:
                source = LocationSource.LOCATION_COORDS;
                break;
            case 3:
                source = LocationSource.LOCATION_HISTORY;
                break;
            case 4:
                source = LocationSource.LOCATION_PLACES;
                break;
        }
        return source;
    }

    /**
     * UNKNOWN is written as -1, the same value as a missing key, so both read back as UNKNOWN.
     */
    private static int fromLocationSource(LocationSource source) {
        int result = -1;
        switch (source) {
            case UNKNOWN:
                result = -1;
                break;
            case CITY_SELECTOR:
                result = 0;
                break;
            case GPS_RECEIVER:
                result = 1;
                break;
            case LOCATION_COORDS:
                result = 2;
                break;
            case LOCATION_HISTORY:
                result = 3;
                break;
            case LOCATION_PLACES:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Moves a copy of the current place to the end of the recent list. It drops an equal older
     * entry and, when the list holds MAX_RECENTS entries, the oldest one at index 0. Each entry's
     * key is its index, and save() uses that key as the preference key. An unset place is not
     * added.
     */
    private void addCurrentPlaceToRecentList() {
        // remove duplicate entry
        for (Place pl : mRecentPlaces) {
            // Relies on Place.equals, so only an entry equal to the current place is removed; the
            // break ends the iteration at once after the remove.
            if (pl.equals(mCurrentPlace)) {
                boolean removeOK = false;
                removeOK = mRecentPlaces.remove(pl);
                if (!removeOK) {
                    if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "**** Failed to remove Place from recent list");
                }
                break;  // avoids ConcurrentModificationException
            }
        }
        // With MAX_RECENTS = 25 entries the oldest is dropped first, so the list never grows past
        // 25.
        if (mRecentPlaces.size() == MAX_RECENTS) {    // remove oldest entry to make room for new entry
            mRecentPlaces.remove(0);
        }
        Place pl = new Place(mCurrentPlace);
        // The copy is added only when the place counts as set, so an unset position is not
        // recorded.
        if (pl.isSet()) {
            mRecentPlaces.add(pl);
            mDirty = true;
        }
        // Renumbers every entry, because removals shift positions and save() stores each entry
        // under its key.
        for (int i = 0; i < mRecentPlaces.size(); i++) {
            mRecentPlaces.get(i).setKey(Integer.toString(i));
        }
    }

    /**
     * A position counts as valid only when neither coordinate is exactly 0.
     */
    public boolean hasValidPosition() {
        return mCurrentPlace.getLatitude() != 0 && mCurrentPlace.getLongitude() != 0;
    }

    public GeoCoordinateFormatter getGeoCoordinatesFormatter() {
        return mGeoCoordFormatter;
    }

    /**
     * Sets the selected date to the current moment in the current place's zone, stores the same
     * instant in UTC and clears mTimeChanged. It does not run doCalc().
     */
    public void today() {
        mCurrentDate = local2selectedTz(Calendar.getInstance(TimeZone.getDefault()));
        mCurrentTimeUTC = selected2utcTz(mCurrentDate);
        mTimeChanged = false;
    }

    public boolean northernHemisphere() {
        return mCurrentPlace.northernHemisphere();
    }

    public boolean notifyUserOfMissingPlayServices() {
        return mNotifyUserOfMissingPlayServices;
    }

    public void setNotifyUserOfMissingPlayServices(boolean notifyUser) {
        mNotifyUserOfMissingPlayServices = notifyUser;
        mDirty = true;
    }

    /**
     * Keeps the instant and only changes the zone to UTC, which is the form the celestial position
     * calls receive here.
     */
    private Calendar convert2UTC(final Calendar tabDate) {
        Calendar utcCalendar = Calendar.getInstance(mTimeZoneUTC);
        utcCalendar.setTimeInMillis(tabDate.getTimeInMillis());
        return utcCalendar;
    }

    /**
     * One decimal in the device locale plus a degree sign, for example 97.25 gives "97.3°", or
     * "97,3°" where a comma is the decimal separator.
     */
    public static String formatDegrees( double degValue) {
        return String.format(Locale.getDefault(), "%.1f\u00B0", degValue);
    }

    /**
     * The value is rounded half up to an integer and then grouped in the device locale. A moon
     * distance of 384400 stays 384400 in km. In miles it becomes 384400 × 0.62137 = 238854.6,
     * printed as 238855 with grouping.
     */
    private String formatDistance( double distance) {
        Context context = mApp.getApplicationContext();
        String unit = mDistUnit == DistUnit.KM ? context.getString(R.string.distUnitAbbrevKM) : context.getString(R.string.distUnitAbbrevMI);

        double value = mDistUnit == DistUnit.KM ? distance : distance * 0.62137;

        // now round to nearest integer
        value += 0.5;

        NumberFormat nf = NumberFormat.getInstance();
        return String.format(Locale.getDefault(), "%s %s", nf.format((int)value), unit);
    }

    private void updateMaxValues() {

        double lat = mCurrentPlace.getLatitude();
        double lon = mCurrentPlace.getLongitude();

        // sun data
        Calendar date = Calendar.getInstance(mTimeZoneUTC);
        // Uses the 21st of the solstice month of the selected year at 12:00 UTC: June for
        // latitudes of 0 and above, December for negative ones, where the noon sun stands highest.
        date.set(Calendar.YEAR, mCurrentDate.get(Calendar.YEAR));
        date.set(Calendar.DAY_OF_MONTH, 21);
        date.set(Calendar.HOUR_OF_DAY, 12);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        if (lat < 0.0) {
            date.set(Calendar.MONTH, Calendar.DECEMBER);
        }
        else {
            date.set(Calendar.MONTH, Calendar.JUNE);
        }
        CelestialObjectRiseSet riseSet = mCelestialCalculator.calcSunRiseSet(date, lat, lon);
        // The midpoint of rise and set approximates local noon. For example, rise 4.2 and set 20.4
        // give 12.3.
        double middayLocal = (riseSet.rise + riseSet.set) / 2.0;
        date = Convert.convert2Calendar(date, middayLocal);
        CelestialObjectPosition cop = mCelestialCalculator.calcSunCelestialObjectPosition(date, lat, lon);
        double maxSunAltitude = cop.altitude;

        // Between 23.5 degrees south and north the sun reaches the zenith on some day, so 90
        // degrees is used there regardless of the computed value.
        if (lat < 23.5 && lat > -23.5) {
            maxSunAltitude = 90.0;  // the sun reaches the zenith within the tropics
        }
        mMaxSunAltitude = maxSunAltitude;
    }

    /**
     * Keeps the instant and expresses it in the current place's zone; a null input gives null.
     */
    public Calendar utc2selectedTz(final Calendar calUTC) {
        Calendar tabDate = null;
        if (calUTC != null) {
            tabDate = Calendar.getInstance(mCurrentPlace.getTimezone());
            tabDate.setTimeInMillis(calUTC.getTimeInMillis());
        }
        return tabDate;
    }

    /**
     * Same re-zoning as utc2selectedTz, for a calendar in any zone, but with no null check.
     */
    public Calendar local2selectedTz(final Calendar calLocal) {
        Calendar tabDate = Calendar.getInstance(mCurrentPlace.getTimezone());
        tabDate.setTimeInMillis(calLocal.getTimeInMillis());
        return tabDate;
    }

    public Calendar selected2utcTz(final Calendar calSelectedTz) {
        Calendar utcCalendar = Calendar.getInstance(mTimeZoneUTC);
        utcCalendar.setTimeInMillis(calSelectedTz.getTimeInMillis());
        return utcCalendar;
    }

    public boolean isPlaceFavorite( Place pl) {
        boolean placeInList = false;
        for (Place place : mFavoritePlaces) {
            if (place.equals(pl)) {
                placeInList = true;
                break;
            }
        }
        return placeInList;
    }

    public boolean isCurrentPlaceFavorite() {
        return isPlaceFavorite(mCurrentPlace);
    }

    /**
     * Inserts the place into the favorites, sorted by name with the collator, and returns its
     * index. The place goes before the first name that sorts after it, or at the end. With
     * "Berlin" and "Paris" stored, "Lyon" goes to index 1; into an empty list it goes to index 0.
     * The list is saved right away.
     */
    public int addPlace(Place place) {
        int posInList = 0;
        String placeName = place.getName();
        for (Place pl : mFavoritePlaces) {
            if (mCollator.compare(pl.getName(), placeName) > 0) {
                mFavoritePlaces.add(posInList, place);
                break;
            }
            ++posInList;
        }
        // Reaching the end without an insertion means every stored name sorts before or equal to
        // the new one. After a mid-list insertion the list has grown, so the index no longer
        // equals the size.
        if (posInList == mFavoritePlaces.size()) {   // insert at end if last name is less than new name
            mFavoritePlaces.add(posInList, place);
        }
        mDirty = true;
        save();
        return posInList;
    }

    /**
     * Removes the first favorite equal to the current place, clears the selected favorite because
     * indices shift, and saves right away. It does nothing when no favorite matches.
     */
    public void removeCurrentPlaceFromFavorites() {
        int posInList = 0;
        boolean found = false;
        for (Place place : mFavoritePlaces) {
            if (place.equals(mCurrentPlace)) {
                found = true;
                break;
            }
            ++posInList;
        }
        if (found) {
            mFavoritePlaces.remove(posInList);
            mSelectedFavorite = -1;
            mDirty = true;
            save();
        }
    }

    /**
     * Unlike removeCurrentPlaceFromFavorites(), this neither saves nor resets the selected index,
     * so the caller must handle both.
     */
    public void removeFavorite(int pos ) {
        if (pos < mFavoritePlaces.size()) {
            mFavoritePlaces.remove(pos);
            mDirty = true;
        }
    }

    /**
     * Uses the latest run of mCalculator, so doCalc() must have run for the intended place first.
     * With arrows both times share one line; otherwise lineBreak separates them.
     */
    private String getMessageSunRiseSet(boolean addArrows, String lineBreak) {
        // get device preferred time format for output
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) { tz = TimeZone.getDefault(); }
        timeFormat.setTimeZone(tz);
        return String.format(addArrows ? "\u21d1%s \u21d3%s" : "\u21d1%s " + lineBreak + "\u21d3%s",
                TimeFormatter.formatTime(timeFormat, mCalculator.sunriseValid(), convert2Calendar(mCalculator.sunrise(), tz)),
                TimeFormatter.formatTime(timeFormat, mCalculator.sunsetValid(), convert2Calendar(mCalculator.sunset(), tz)));
    }

    /**
     * The selected date printed in the full style of the device locale, in the current place's
     * zone.
     */
    private String getMessageDate() {
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) { tz = TimeZone.getDefault(); }

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormat.setTimeZone(tz);
        return dateFormat.format(getCurrentDate().getTime());
    }

    // S O C I A L   N E T W O R K   H E L P E R   M E T H O D S

    public String getTweetSun(boolean addArrows) {
        // The message is location, date, then sun rise and set with the day length, with the
        // leading padding of getDayLength() trimmed. The powered-by text is appended only when it
        // fits the length limit.
        return appendPoweredBy(String.format(Locale.getDefault(), "%s\n%s\n%s: %s (%s)",
                getTweetLocation(),
                getMessageDate(),
                mApp.getApplicationContext().getString(R.string.sun),
                getMessageSunRiseSet(addArrows, "\n"),
                trimLeft(getDayLength())));
    }

    /**
     * Built like getTweetSun, but with the moon times ordered by occurrence and the phase name
     * with its percent.
     */
    public String getTweetMoon(boolean addArrows) {
        return appendPoweredBy(String.format(Locale.getDefault(), "%s\n%s\n%s: %s\n%s",
                getTweetLocation(),
                getMessageDate(),
                mApp.getApplicationContext().getString(R.string.moon),
                getMessageMoonRiseSet(addArrows),
                getMessageMoonPhase()));
    }

    public String getTweetSeasons() {
        return appendPoweredBy(String.format(Locale.getDefault(), "%s", getSeasons("\n")));
    }

    private String getSeasons(String separator) {
        String firstSeasonName, secondSeasonName, thirdSeasonName, fourthSeasonName;
        // The calendar order of the seasons stays fixed. In the south the March equinox starts
        // fall, so the labels are shifted by two seasons.
        if (northernHemisphere()) {
            firstSeasonName = mApp.getApplicationContext().getString(R.string.springShort);
            secondSeasonName = mApp.getApplicationContext().getString(R.string.summerShort);
            thirdSeasonName = mApp.getApplicationContext().getString(R.string.fallShort);
            fourthSeasonName = mApp.getApplicationContext().getString(R.string.winterShort);
        }
        else { // southern hemisphere
            firstSeasonName = mApp.getApplicationContext().getString(R.string.fallShort);
            secondSeasonName = mApp.getApplicationContext().getString(R.string.winterShort);
            thirdSeasonName = mApp.getApplicationContext().getString(R.string.springShort);
            fourthSeasonName = mApp.getApplicationContext().getString(R.string.summerShort);
        }

        // Recomputes the season texts for the selected year first, so they match the current place
        // and date.
        calcSeasons( getCurrentDate() );

        return String.format(Locale.getDefault(), "%s: %s%s%s: %s%s%s: %s%s%s: %s",
                firstSeasonName, getSpring(), separator,
                secondSeasonName, getSummer(), separator,
                thirdSeasonName, getFall(), separator,
                fourthSeasonName, getWinter());
    }

    private String getMessageMoonRiseSet(boolean addArrows) {
        // get device preferred time format for output
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) { tz = TimeZone.getDefault(); }
        timeFormat.setTimeZone(tz);

        Calendar moonrise = convert2Calendar(mCalculator.moonrise(), tz);
        Calendar moonset = convert2Calendar(mCalculator.moonset(), tz);
        String moonriseStr = String.format(Locale.getDefault(), "\u21d1%s",
                TimeFormatter.formatTime(timeFormat, mCalculator.moonriseValid(), moonrise));
        String moonsetStr = String.format(Locale.getDefault(), "\u21d3%s",
                TimeFormatter.formatTime(timeFormat, mCalculator.moonsetValid(), moonset));
        // Without arrows the two parts are joined by a "<center></center>" marker in place of a
        // plain space.
        final String format = addArrows ? "%s %s" : "%s <center></center>%s";
        String result;
        // Whichever event comes first that day is printed first; when the moon sets before it
        // rises, the set comes first.
        if (moonrise.before(moonset)) {
            result = String.format(format, moonriseStr, moonsetStr);
        }
        else {
            result = String.format(format, moonsetStr, moonriseStr);
        }
        return result;
    }

    private String getMessageMoonPhase() {
        return String.format(Locale.getDefault(), "%s (%d%%)",
                mApp.getApplicationContext().getString(Convert.moonPhaseIdx2StringResId(mMoonPhaseIdx, false)),
                mMoonPhasePercent);
    }

    /**
     * The powered-by text is appended only if the message, that text and two more characters fit
     * into 140. A 120-character message with an 18-character text makes exactly 140 and is
     * appended; at 121 it is not.
     */
    private String appendPoweredBy(String msg) {
        String result = msg;
        if (msg.length() + mPoweredBy.length() + 2 <= 140) {
            result += mPoweredBy;
        }
        return result;
    }

    /**
     * Prefers the place name, then the city, state and country, then the formatted coordinates, so
     * a share always names some location.
     */
    private String getTweetLocation() {
        String location = mCurrentPlace.getName();
        if (location.length() <= 0) {
            location = getFormattedCurrentLocation();   // rely on reverse geocoding
        }
        if (location.length() == 0) {
            location = getFormattedCurrentLatLon();
        }
        return location;
    }

    private String getEmailMoon() {
        // get device preferred time format for output
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) { tz = TimeZone.getDefault(); }
        timeFormat.setTimeZone(tz);

        Calendar moonrise = convert2Calendar(mCalculator.moonrise(), tz);
        Calendar moonset = convert2Calendar(mCalculator.moonset(), tz);
        String moonriseStr = String.format(Locale.getDefault(), "%s %s",
                mApp.getApplicationContext().getString(R.string.moonrise),
                TimeFormatter.formatTime(timeFormat, mCalculator.moonriseValid(), moonrise));
        String moonsetStr = String.format(Locale.getDefault(), "%s %s",
                mApp.getApplicationContext().getString(R.string.moonset),
                TimeFormatter.formatTime(timeFormat, mCalculator.moonsetValid(), moonset));
        String result;
        if (moonrise.before(moonset)) {
            result = String.format("%s\n%s", moonriseStr, moonsetStr);
        }
        else {
            result = String.format("%s\n%s", moonsetStr, moonriseStr);
        }
        result += String.format(Locale.getDefault(), "\n\n%s %s", mApp.getApplicationContext().getString(R.string.moonPhase), mApp.getApplicationContext().getString(Convert.moonPhaseIdx2StringResId(mMoonPhaseIdx, false)));

        // The new and full moon dates come from doCalc(). The date parts are printed in the place
        // zone from the re-zoned copies, and the time parts with the place-zone time format.
        Calendar nextNewMoonTab = getNextNewMoonDate();
        Calendar nextNewMoonTabLocal = utc2selectedTz(getNextNewMoonDate());
        Calendar nextFullMoonTab = getNextFullMoonDate();
        Calendar nextFullMoonTabLocal = utc2selectedTz(getNextFullMoonDate());
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormat.setTimeZone(getPlace().getTimezone());
        String nextNewMoonStr = dateFormat.format(nextNewMoonTabLocal.getTime()) + " " + timeFormat.format(nextNewMoonTab.getTime());
        String nextFullMoonStr = dateFormat.format(nextFullMoonTabLocal.getTime()) + " " + timeFormat.format(nextFullMoonTab.getTime());

        String nextNewMoonDescr = mApp.getApplicationContext().getString(R.string.nextNewMoon);
        String nextFullMoonDescr = mApp.getApplicationContext().getString(R.string.nextFullMoon);

        // The upcoming new and full moon are listed in the order they occur.
        if (nextNewMoonTab.before(nextFullMoonTab)) {
            result += String.format(Locale.getDefault(), "\n\n%s %s\n%s %s", nextNewMoonDescr, nextNewMoonStr, nextFullMoonDescr, nextFullMoonStr);
        }
        else {
            result += String.format(Locale.getDefault(), "\n\n%s %s\n%s %s", nextFullMoonDescr, nextFullMoonStr, nextNewMoonDescr, nextNewMoonStr);
        }
        return result;
    }

    public String getEmailTitleMoon() {
        String title = mApp.getApplicationContext().getString(R.string.emailTitleMoon);
        return String.format(Locale.getDefault(), "%s (%s, %s)", title, getTweetLocation(), getMessageDate());
    }

    /**
     * Location, date, the moon details and the powered-by URL, separated by blank lines.
     */
    public String getEmailMessageMoon() {
        return String.format(Locale.getDefault(), "%s\n%s\n\n%s\n%s", getTweetLocation(), getMessageDate(), getEmailMoon(), mPoweredByURL);
    }

    private String getEmailSun() {
        // get device preferred time format for output
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mApp.getApplicationContext());
        TimeZone tz = mCurrentPlace.getTimezone();
        if (tz == null) { tz = TimeZone.getDefault(); }
        timeFormat.setTimeZone(tz);

        return String.format("%s %s\n%s %s\n\n%s: %s\n%s %s",
                mApp.getApplicationContext().getString(R.string.sunrise),
                TimeFormatter.formatTime(timeFormat, mCalculator.sunriseValid(), convert2Calendar(mCalculator.sunrise(), tz)),
                mApp.getApplicationContext().getString(R.string.sunset),
                TimeFormatter.formatTime(timeFormat, mCalculator.sunsetValid(), convert2Calendar(mCalculator.sunset(), tz)),
                mApp.getApplicationContext().getString(R.string.noon),
                TimeFormatter.formatTime(timeFormat, mCalculator.sunnoonValid(), convert2Calendar(mCalculator.sunnoon(), tz)),
                mApp.getApplicationContext().getString(R.string.dayLength),
                getDayLengthString(mDayLength, false));
    }

    public String getEmailTitleSun() {
        String title = mApp.getApplicationContext().getString(R.string.emailTitleSun);
        return String.format(Locale.getDefault(), "%s (%s, %s)", title, getTweetLocation(), getMessageDate());
    }

    public String getEmailMessageSun() {
        return String.format(Locale.getDefault(), "%s\n%s\n\n%s\n%s", getTweetLocation(), getMessageDate(), getEmailSun(), mPoweredByURL);
    }

    public String getEmailTitleSeasons() {
        String title = mApp.getApplicationContext().getString(R.string.emailTitleSeasons);
        // The title names only the year of the selected date.
        return String.format(Locale.getDefault(), "%s (%s)", title, mCurrentDate.get(Calendar.YEAR));
    }

    /**
     * Reuses the season share text, with the same 140-character rule for the powered-by text.
     */
    public String getEmailMessageSeasons() {
        return getTweetSeasons();
    }

    /**
     * Removes only leading whitespace, such as the padding that getDayLengthString puts before
     * one-digit hours.
     */
    private String trimLeft(String str) {
        return str.replaceAll("^\\s+", "");
    }

    public String getSpring() {
        return mSpring;
    }

    public String getSummer() {
        return mSummer;
    }

    public String getFall() {
        return mFall;
    }

    public String getWinter() {
        return mWinter;
    }

    /**
     * Phase indices 0 and 8 both count as new moon, so the cycle closes on both ends.
     */
    public boolean isNewMoon() {
        return mMoonPhaseIdx == 0 || mMoonPhaseIdx == 8;
    }

    public boolean isFullMoon() {
        return mMoonPhaseIdx == 4;
    }

    public Calendar getCurrentNewMoon() {
        return mCurrentNewMoonDate;
    }

    public Calendar getCurrentFullMoon() {
        return mCurrentFullMoonDate;
    }

    /**
     * Schedules the position-check dialog after the given delay. While a check is pending, further
     * starts are ignored, so the first deadline holds.
     */
    private void startPositionCheckTimer(int delayInSeconds) {
        if (!mPositionCheckTimerActive) {
            if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "startPositionCheckTimer()");

            mPositionCheckHandler.removeCallbacks(mPositionCheckTimeTask);
            mPositionCheckHandler.postDelayed(mPositionCheckTimeTask, delayInSeconds * 1000);
            mPositionCheckTimerActive = true;
        }
    }

    /**
     * Cancels a pending check and allows it to be armed again; it is safe to call when nothing is
     * pending.
     */
    private void stopPositionCheckTimer() {
        if (mPositionCheckHandler != null) {
            mPositionCheckHandler.removeCallbacks(mPositionCheckTimeTask);
            mPositionCheckTimerActive = false;
        }
    }

    /**
     * doCalc(Place) and the share texts use this to turn each calculator hour value into a
     * calendar through Convert.convert2Calendar, with mCurrentDate as the base day.
     */
    private Calendar convert2Calendar(double v, TimeZone tz) { return Convert.convert2Calendar(mCurrentDate, v); }

    /**
     * Reads v as hours of the day and sets the time on a UTC copy of cal; seconds are zeroed and
     * the date fields are taken from the copy in UTC. Minutes are truncated, except that 59.5 or
     * more becomes the next full hour. 6.5 gives 06:30, 6.995 gives 59.7 minutes and so 07:00, and
     * 6.99 gives 59.4 minutes and so 06:59.
     */
    public Calendar convert2Calendar(Calendar cal, double v) {
        int h = (int) v;
        int m = (v - h) * 60.0 >= 59.5 ? 60 : (int) ((v - h) * 60.0);
        int s = 0;
        if (m == 60) {
            h += 1;
            m = 0;
        }
        Calendar c = (Calendar) cal.clone();
        c.setTimeZone(mTimeZoneUTC);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        return c;
    }

    /**
     * Used by doCalc(Calendar) for every stored sun, moon and twilight time, so those calendars
     * are all based on mCurrentDate.
     */
    private Calendar convert2Calendar(double v) { return Convert.convert2Calendar(mCurrentDate, v); }

    public boolean isProVersion() {
        return mIsProVersion;
    }

    /**
     * Saves right away, so a purchase state survives even if pause() never runs. The widget
     * providers are re-enabled only at the next full load().
     */
    public void setProVersion(boolean isProVersion) {
        mIsProVersion = isProVersion;
        mDirty = true;
        save();
    }

    public WidgetLook getWidgetLook() {
        return mWidgetLook;
    }

    /**
     * Saves first and then broadcasts the app's UPDATE_WIDGET action through the given context.
     * During preference loading both steps are skipped.
     */
    private void updateWidgets(Context context) {
        if (!mLoadingPreferences) {
            if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "updateWidgets");
            save();
            // tell the widgets to update
            Intent updateIntent = new Intent("com.welbelia.moonfacts.UPDATE_WIDGET");
            context.sendBroadcast(updateIntent);
        }
    }

    /**
     * Enables the three sun widget providers only for the pro version. DONT_KILL_APP keeps the
     * process running while their state changes.
     */
    private void updateWidgetState() {
        PackageManager pm = mApp.getPackageManager();
        if (pm != null) {
            int widgetState = isProVersion() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            pm.setComponentEnabledSetting(new ComponentName(mApp, SunBasicWidgetProvider.class), widgetState, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mApp, SunDetailsWidgetProvider.class), widgetState, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mApp, SunSmallWidgetProvider.class), widgetState, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Miles only for English with country US; every other locale, including other English ones,
     * gets kilometres.
     */
    private DataModel.DistUnit getDefaultDistUnit() {
        return Locale.getDefault().getLanguage().compareToIgnoreCase("en") == 0 && Locale.getDefault().getCountry().compareToIgnoreCase("US") == 0 ? DataModel.DistUnit.MI : DataModel.DistUnit.KM;
    }
}
