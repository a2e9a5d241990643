/*
 * Holds one set of results for the widgets. init loads the stored place and look once, and each
 * doCalc fills the sun, twilight and moon strings and fields that the getters return until the
 * next doCalc. Every widget id maps to the same place, so all widgets read the same values. Times
 * and dates are shown in the place's time zone, or in the device default when the place has none.
 */
package com.welbelia.moonfacts.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.Calculator;
import com.welbelia.lunasolcallibrary.CelestialCalculator;
import com.welbelia.lunasolcallibrary.WidgetLook;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.moonfacts.Helpers;
import com.welbelia.moonfacts.R;
import com.welbelia.moonfacts.model.CalcMoonResult;
import com.welbelia.moonfacts.model.CalcSunResult;
import com.welbelia.moonfacts.model.Convert;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.MoonImages;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.moonfacts.model.TimeFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The widgets' model: reads the current place and the widget look that the app saves in its
 * "Overview" preferences, and computes today's sun and moon values for it as the app does.
 */
public class WidgetDataModel {
    /**
     * Application context; non-null marks the model as initialised, and loadPreferences reads the
     * preferences through it, so init must run first.
     */
    private Context mContext;
    private Place mPlace;
    private WidgetLook mWidgetLook;
    private final Calculator mCalculator = new Calculator();
    private final CelestialCalculator mCelestialCalculator = new CelestialCalculator();
    private final CalcSunResult mSun = new CalcSunResult();
    private final CalcMoonResult mMoon = new CalcMoonResult();
    private boolean mMoonSetBeforeMoonRise;
    private boolean mFullMoonFirst;
    private String mNextFullMoon;
    private String mNextNewMoon;
    private String mAstroDawn, mAstroDusk, mNautDawn, mNautDusk, mCivilDawn, mCivilDusk;

    boolean isInitialized() {
        return mContext != null;
    }

    void init(Context context) {
        // Runs before loadPreferences, so the zone data from the assets is set up before any Place
        // is decoded.
        ZoneInfoDB.getZoneInfoDB().init(context.getAssets());
        // Keeps the application context, which lives as long as the process, not the context the
        // caller passed in.
        mContext = context.getApplicationContext();
        loadPreferences();
    }

    /**
     * Same keys and defaults as DataModel.loadPreferences; a stored place counts only with the
     * current preferences version and a nonzero position.
     */
    void loadPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences("Overview", Context.MODE_PRIVATE);
        // Cleared first, so a missing, old-version or undecodable place leaves no place and doCalc
        // returns false.
        mPlace = null;
        if (prefs.getInt("VERSION", 0) == 2) {
            try {
                Place pl = (Place) Base64.decodeToObject(prefs.getString("CURRENT_PLACE", ""), Place.class);
                // A place at exactly 0 latitude or exactly 0 longitude is also treated as no
                // place.
                if (pl != null && pl.getLatitude() != 0 && pl.getLongitude() != 0) {
                    mPlace = pl;
                }
            } catch (Exception ignored) {
            }
        }

        WidgetLook.BackgroundColor backgroundColor = WidgetLook.BackgroundColor.get(prefs.getInt("WIDGETBGCOLOR", WidgetLook.BackgroundColor.BG_COLOR_UNDEF.getValue()));
        // When no colour is stored, the colour is derived from the stored background drawable id,
        // the dark blue background by default.
        if (backgroundColor == WidgetLook.BackgroundColor.BG_COLOR_UNDEF) {
            backgroundColor = WidgetLook.backgroundResourceId2BackgroundColor(prefs.getInt("WIDGETBG", R.drawable.dark_blue_background));
        }
        // Defaults when nothing is stored: text colour -1, transparency level 255 and no
        // transparent background.
        mWidgetLook = new WidgetLook(backgroundColor,
                prefs.getInt("WIDGETTEXTCOLOR", -1),
                prefs.getInt("WIDGETTRANSPARENCYLEVEL", 255),
                prefs.getBoolean("WIDGETTRANSPARENTBG", false));
    }

    /**
     * No widget has a place of its own: every widget shows the app's current place.
     */
    Place getPlaceForWidgetId(int appWidgetId, Context context) {
        return mPlace;
    }

    WidgetLook getWidgetLook() {
        return mWidgetLook;
    }

    /**
     * Computes today's values in the place's time zone; false when there is no place.
     */
    boolean doCalc(Context context, int appWidgetId) {
        Place place = getPlaceForWidgetId(appWidgetId, context);
        if (place == null) {
            return false;
        }
        double lat = place.getLatitude();
        double lon = place.getLongitude();
        TimeZone timezone = place.getTimezone();
        if (timezone == null) timezone = TimeZone.getDefault();
        // The current moment in the place's zone; every rise, set and twilight time below is built
        // on this day.
        Calendar date = Calendar.getInstance(timezone);
        // Fills mCalculator for this day and place; every mCalculator getter below reads the
        // result of this call.
        mCalculator.calc(lat, lon, date, TimeFormatter.getUTCDiff(place, date));

        // The user's time format from the system settings, moved to the place's zone so times read
        // as local to the place, not to the device.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        timeFormat.setTimeZone(timezone);

        // sun
        Calendar sunrise = Convert.convert2Calendar(date, mCalculator.sunrise());
        // Calendars are built for every event, valid or not; the valid flag goes to formatTime and
        // decides whether an azimuth or altitude is computed.
        Calendar noon = Convert.convert2Calendar(date, mCalculator.sunnoon());
        Calendar sunset = Convert.convert2Calendar(date, mCalculator.sunset());
        mSun.sunrise = TimeFormatter.formatTime(timeFormat, mCalculator.sunriseValid(), sunrise);
        mSun.sunset = TimeFormatter.formatTime(timeFormat, mCalculator.sunsetValid(), sunset);
        mSun.noon = TimeFormatter.formatTime(timeFormat, mCalculator.sunnoonValid(), noon);
        // The azimuth comes from the sun's position at the event's UTC time; when the calculator
        // marks the event invalid the text is "-".
        mSun.sunriseAzimuth = mCalculator.sunriseValid() ?
                DataModel.formatDegrees(mCelestialCalculator.calcSunCelestialObjectPosition(Convert.convert2UTC(sunrise), lat, lon).azimuth) : "-";
        mSun.sunsetAzimuth = mCalculator.sunsetValid() ?
                DataModel.formatDegrees(mCelestialCalculator.calcSunCelestialObjectPosition(Convert.convert2UTC(sunset), lat, lon).azimuth) : "-";
        // The noon altitude is the sun's height above the horizon at solar noon.
        mSun.noonAltitude = mCalculator.sunnoonValid() ?
                DataModel.formatDegrees(mCelestialCalculator.calcSunCelestialObjectPosition(Convert.convert2UTC(noon), lat, lon).altitude) : "-";
        mSun.dayLength = DataModel.getDayLengthString(mCalculator.sunDayLength(), false);

        // One valid flag covers both the morning and the evening time of each twilight kind.
        mAstroDawn = formatTwilight(timeFormat, date, mCalculator.astronomicalTwilightValid(), mCalculator.astronomicalTwilightMorning());
        mAstroDusk = formatTwilight(timeFormat, date, mCalculator.astronomicalTwilightValid(), mCalculator.astronomicalTwilightEvening());
        mNautDawn = formatTwilight(timeFormat, date, mCalculator.nauticalTwilightValid(), mCalculator.nauticalTwilightMorning());
        mNautDusk = formatTwilight(timeFormat, date, mCalculator.nauticalTwilightValid(), mCalculator.nauticalTwilightEvening());
        mCivilDawn = formatTwilight(timeFormat, date, mCalculator.civilTwilightValid(), mCalculator.civilTwilightMorning());
        mCivilDusk = formatTwilight(timeFormat, date, mCalculator.civilTwilightValid(), mCalculator.civilTwilightEvening());

        // moon
        Calendar moonrise = Convert.convert2Calendar(date, mCalculator.moonrise());
        Calendar moonset = Convert.convert2Calendar(date, mCalculator.moonset());
        mMoon.moonrise = TimeFormatter.formatTime(timeFormat, mCalculator.moonriseValid(), moonrise);
        mMoon.moonset = TimeFormatter.formatTime(timeFormat, mCalculator.moonsetValid(), moonset);
        mMoon.moonriseAzimuth = mCalculator.moonriseValid() ?
                DataModel.formatDegrees(mCelestialCalculator.calcMoonCelestialObjectPosition(Convert.convert2UTC(moonrise), lat, lon).azimuth) : "-";
        mMoon.moonsetAzimuth = mCalculator.moonsetValid() ?
                DataModel.formatDegrees(mCelestialCalculator.calcMoonCelestialObjectPosition(Convert.convert2UTC(moonset), lat, lon).azimuth) : "-";
        // as DataModel.doCalc(Place, CalcResult): a missing rise or set counts as now
        Calendar now = Calendar.getInstance();
        mMoonSetBeforeMoonRise = (mCalculator.moonsetValid() ? moonset : now).before(mCalculator.moonriseValid() ? moonrise : now);
        mMoon.phaseIdx = mCalculator.moonphaseIdx();
        // Phase fraction to a whole percent, rounded half up: 0.456 gives 45.6 + 0.5 = 46.1, cast
        // to 46.
        mMoon.percentage = (int) (mCalculator.moonphase() * 100 + 0.5);

        // age since the last new moon, as DataModel.doCalc()
        Calendar minus30Days = (Calendar) date.clone();
        // Index 0 of the search result is the first new moon after its start date, so starting 30
        // days back finds a new moon within the last 30 days.
        minus30Days.add(Calendar.DATE, -30);
        long diffSeconds = (date.getTimeInMillis() - mCelestialCalculator.calcNextFullNewMoonDates(minus30Days)[0].getTimeInMillis()) / 1000;
        long days = diffSeconds / (60 * 60 * 24);
        // Whole days plus whole hours as a fraction of a day, so the age moves in hour steps:
        // 1,000,000 s gives 11 days and 49,600 s left, 13 whole hours, 13 / 24 = 0.54, so an age
        // of 11.54 days.
        mMoon.moonAge = days + (diffSeconds - (days * 24 * 60 * 60)) / (60 * 60) / 24.0;
        // An age past 29.53 days means a later new moon has already passed since the one found;
        // one mean lunation is taken off.
        if (mMoon.moonAge > 29.53) {
            mMoon.moonAge -= 29.53;
        }

        // Searched from now: index 0 is the next new moon and index 1 the next full moon.
        Calendar[] dates = mCelestialCalculator.calcNextFullNewMoonDates(date);
        // Short date in the default locale, moved to the place's zone like the times.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        dateFormat.setTimeZone(timezone);
        mNextNewMoon = dateFormat.format(dates[0].getTime()) + " " + Helpers.formatTime(timeFormat, dates[0]);
        mNextFullMoon = dateFormat.format(dates[1].getTime()) + " " + Helpers.formatTime(timeFormat, dates[1]);
        mFullMoonFirst = dates[1].before(dates[0]);
        return true;
    }

    String getFormattedPlace(int appWidgetId, Context context) {
        Place place = getPlaceForWidgetId(appWidgetId, context);
        if (place == null) {
            return "";
        }
        String name = place.getName();
        // Falls back to the formatted coordinates when the place has no name or an empty one.
        return name != null && name.length() > 0 ? name : DataModel.getFormattedLocation(place);
    }

    boolean isNorthernHemisphere(int appWidgetId, Context context) {
        Place place = getPlaceForWidgetId(appWidgetId, context);
        // With no place, the northern view is used.
        return place == null || place.northernHemisphere();
    }

    /**
     * The phase image for the moon age of the last doCalc, turned by 180° in the south as in the
     * Overview.
     */
    Bitmap getMoonBitmap(Resources resources, boolean northernHemisphere) {
        // Shows the moonAge of the last doCalc.
        Bitmap bitmap = MoonImages.moonAge2Bitmap(resources, mMoon.moonAge);
        if (northernHemisphere) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // Copies the image into a new bitmap turned by 180°; the filter flag smooths the copy.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    boolean isMoonSetBeforeMoonRise() { return mMoonSetBeforeMoonRise; }
    String getFormattedMoonRise() { return mMoon.moonrise; }
    String getFormattedMoonSet() { return mMoon.moonset; }
    String getMoonriseAzimuth() { return mMoon.moonriseAzimuth; }
    String getMoonsetAzimuth() { return mMoon.moonsetAzimuth; }
    int getMoonPhasePercent() { return mMoon.percentage; }
    int getMoonPhaseIdx() { return mMoon.phaseIdx; }
    boolean isNextFullMoonBeforeNextNewMoon() { return mFullMoonFirst; }
    String getFormattedNextFullMoon() { return mNextFullMoon; }
    String getFormattedNextNewMoon() { return mNextNewMoon; }

    String getFormattedSunRise() { return mSun.sunrise; }
    String getFormattedSunSet() { return mSun.sunset; }
    String getSunriseAzimuth() { return mSun.sunriseAzimuth; }
    String getSunsetAzimuth() { return mSun.sunsetAzimuth; }
    String getFormattedDayLength() { return mSun.dayLength; }
    String getFormattedNoon() { return mSun.noon; }
    String getFormattedNoonAltitude() { return mSun.noonAltitude; }
    String getFormattedTwilightAstroDawn() { return mAstroDawn; }
    String getFormattedTwilightAstroDusk() { return mAstroDusk; }
    String getFormattedTwilightNautDawn() { return mNautDawn; }
    String getFormattedTwilightNautDusk() { return mNautDusk; }
    String getFormattedTwilightCivilDawn() { return mCivilDawn; }
    String getFormattedTwilightCivilDusk() { return mCivilDusk; }

    /**
     * Turns a time of day from the calculator into a Calendar on the given date and formats it
     * with the valid flag, the same way as the sun and moon times.
     */
    private static String formatTwilight(DateFormat timeFormat, Calendar date, boolean valid, double time) {
        return TimeFormatter.formatTime(timeFormat, valid, Convert.convert2Calendar(date, time));
    }
}
