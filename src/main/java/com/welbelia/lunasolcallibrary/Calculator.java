/*
 * Computes sun and moon data for one place and day and caches it in two RiseSetInfo records, mSun
 * and mMoon, which every getter reads. Either calc overload replaces both records: sun rise, set,
 * noon, details and twilight come from CelestialCalculator; the moon's transit and phase index
 * come from a SunMoonCalculator run at hour 12 minus zone; moon age, visibility and distance come
 * from CelestialCalculator at the chosen transit instant; moon rise and set come from
 * CelestialCalculator again. Getters return zeros and false until calc runs, and each calc call
 * overwrites both records.
 */
package com.welbelia.lunasolcallibrary;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class Calculator {
    private final double pi = Math.PI;
    /**
     * Multiplying degrees by DEG gives radians for SunMoonCalculator, and RAD is its inverse, used
     * to turn the moon declination back into degrees.
     */
    private final double DEG = pi / 180.0;
    private final double RAD = 180.0 / pi;

    /**
     * Both convert2Calendar and the moon-details calendar are built in this zone, so their fields
     * show shifted wall-clock values rather than the device zone's.
     */
    private TimeZone mTimeZoneUTC;
    private CelestialCalculator mCelestialCalculator;
    /**
     * Both records are replaced by a new RiseSetInfo on every calc, so no value from an earlier
     * call survives into the next one.
     */
    private RiseSetInfo mSun;
    private RiseSetInfo mMoon;

    /**
     * One record type serves both bodies: the sun fills the twilight and equation-of-time fields,
     * the moon fills moonage, phase and phaseIdx, and both use distance and declination. Times are
     * hours of the day as doubles, as sunDayLength's use of 24 shows. Fields not set by calc keep
     * Java defaults: false, 0.0 and a null type.
     */
    private class RiseSetInfo {
        /**
         * Never assigned in the shown code, so it stays false.
         */
        public boolean valid;
        public boolean riseValid;
        public boolean setValid;
        public boolean transitValid;
        public double  rise;
        public double  set;
        public double  transit;

        /**
         * Stays null for the moon when its rise/set type is AllDayAboveHorizon or
         * AllDayBelowHorizon, because calc copies the type only in the other branch.
         */
        public CelestialObjectRiseSet.RiseSetType type;

        // sun
        public double  distance;            // also moon
        public double  equationOfTime;
        public double  declination;         // also moon

        // moon
        public double  moonage;
        public double  phase;
        public int     phaseIdx;

        // twilight
        public boolean astronomicalTwilightValid;
        public boolean nauticalTwilightValid;
        public boolean civilTwilightValid;
        public boolean goldenHourValid;
        public double  astronomicalTwilightMorning;
        public double  astronomicalTwilightEvening;
        public double  nauticalTwilightMorning;
        public double  nauticalTwilightEvening;
        public double  civilTwilightMorning;
        public double  civilTwilightEvening;
        public double  goldenHourMorning;
        public double  goldenHourEvening;
    };

    // sun
    public double sunrise()      { return mSun.rise; }
    /**
     * False when the sun is above or below the horizon all day; any other type, including
     * RiseInvalid or SetInvalid, makes it true.
     */
    public boolean sunriseValid() { return mSun.riseValid; }

    public double sunnoon() { return mSun.transit; }
    /**
     * True even when the sun stays up all day, because calc only clears it for AllDayBelowHorizon.
     */
    public boolean sunnoonValid() { return mSun.transitValid; }

    public double sunset() { return mSun.set; }
    public boolean sunsetValid() { return mSun.setValid; }

    public CelestialObjectRiseSet.RiseSetType sunrisesetType() { return mSun.type; }

    public double sunDistance()  {
        // Scales the raw distance from calcSunRiseSet by a fixed factor; the moon distance is
        // returned unscaled.
        return 1.495978707000e+8 * mSun.distance;
    }

    public double sunDeclination() {
        return mSun.declination;
    }

    public double equationOfTime() {
        return mSun.equationOfTime;
    }

    /**
     * Requires a prior calc: before that mSun.type is null and the switch on it throws a
     * NullPointerException.
     */
    public double sunDayLength() {
        double day_length = 24.0;

        switch (mSun.type) {
        case AllDayAboveHorizon:
            day_length = 24;
            break;
        case AllDayBelowHorizon:
            day_length = 0;
            break;
        default:
            // When set is earlier than rise the difference is negative and is wrapped by one day;
            // rise 20.5 and set 3.0 give -17.5, then 6.5 hours, while rise 6.25 and set 18.75 give
            // 12.5 directly.
            day_length = (mSun.set - mSun.rise);
            if (day_length < 0) {
                day_length = 24.0 + day_length;
            }
            break;
        }

        return day_length;
    }


    // moon
    public double moonrise() { return mMoon.rise; }
    public boolean moonriseValid() { return mMoon.riseValid; }

    public double moonnoon() { return mMoon.transit; }
    public boolean moonnoonValid() { return mMoon.transitValid; }

    public double moonset() { return mMoon.set; }
    public boolean moonsetValid() { return mMoon.setValid; }

    public double moonDeclination() {
        return mMoon.declination;
    }

    public double moonDistance() {
        return mMoon.distance;
    }

    /**
     * Index 0 to 7 chosen in calc from SunMoonCalculator's illumination and age: 0 below 1, 4
     * above 99, 1 to 3 while waxing and 5 to 7 while waning.
     */
    public int moonphaseIdx() { return mMoon.phaseIdx; }

    /**
     * Holds details.visibility from calcMoonDetails, since calc overwrites the illumination value
     * it stored first.
     */
    public double moonphase() { return mMoon.phase; }

    public int moonPercentage() {
        // Adds 0.5 before truncating so the fraction rounds half up; a phase of 0.736 gives 73.6 +
        // 0.5 = 74.1, then 74.
        return (int)(mMoon.phase * 100.0 + 0.5);
    }

    public double moonAge() { return mMoon.moonage; }

    // Twilight
    public double astronomicalTwilightMorning() { return mSun.astronomicalTwilightMorning; }
    public double astronomicalTwilightEvening() { return mSun.astronomicalTwilightEvening; }
    /**
     * True only when calcAstronomicalTwilight reports the Normal type; the same rule holds for the
     * nautical, civil and golden-hour flags below.
     */
    public boolean astronomicalTwilightValid() { return mSun.astronomicalTwilightValid; }

    public double nauticalTwilightMorning() { return mSun.nauticalTwilightMorning; }
    public double nauticalTwilightEvening() { return mSun.nauticalTwilightEvening; }
    public boolean nauticalTwilightValid() { return mSun.nauticalTwilightValid; }

    public double civilTwilightMorning() { return mSun.civilTwilightMorning; }
    public double civilTwilightEvening() { return mSun.civilTwilightEvening; }
    public boolean civilTwilightValid() { return mSun.civilTwilightValid; }

    public double goldenHourMorning() { return mSun.goldenHourMorning; }
    public double goldenHourEvening() { return mSun.goldenHourEvening; }
    public boolean goldenHourValid() { return mSun.goldenHourValid; }

    // sun and moon; sun details and twilight use twilightDate, rise/set and moon use date
    public void calc(double latitude, double longitude, Calendar twilightDate, Calendar date, double zone) {
        // The sun details and the four twilight bands use twilightDate, while sun rise/set, the
        // moon transit search, moon details and moon rise/set use date.
        mSun = new RiseSetInfo();

        CelestialSunDetails sun_details = mCelestialCalculator.calcSunDetails(twilightDate, zone, latitude);

        mSun.equationOfTime = sun_details.eot;
        mSun.declination = sun_details.decl;

        CelestialObjectRiseSet sun_risset = mCelestialCalculator.calcSunRiseSet(date, latitude, longitude);
        if (sun_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ||
            sun_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon) {
            mSun.riseValid = false;
            mSun.setValid = false;
        } else {
            mSun.riseValid = true;
            mSun.setValid = true;
        }

        mSun.rise = sun_risset.rise;
        mSun.set = sun_risset.set;
        mSun.type = sun_risset.type;
        mSun.distance = sun_risset.distance;
        // Noon counts as valid on a day the sun never sets; only a sun below the horizon all day
        // has no transit.
        mSun.transitValid = ! (sun_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon);
        mSun.transit = sun_risset.transit;

        // twilight
        CelestialObjectRiseSet astronomical = mCelestialCalculator.calcAstronomicalTwilight(twilightDate, latitude, longitude);
        CelestialObjectRiseSet nautical = mCelestialCalculator.calcNauticalTwilight(twilightDate, latitude, longitude);
        CelestialObjectRiseSet civil = mCelestialCalculator.calcCivilTwilight(twilightDate, latitude, longitude);
        CelestialObjectRiseSet golden = mCelestialCalculator.calcGoldenHour(twilightDate, latitude, longitude);

        mSun.astronomicalTwilightValid = (astronomical.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.nauticalTwilightValid = (nautical.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.civilTwilightValid = (civil.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.goldenHourValid = (golden.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.astronomicalTwilightMorning = astronomical.rise;
        mSun.astronomicalTwilightEvening = astronomical.set;
        mSun.nauticalTwilightMorning = nautical.rise;
        mSun.nauticalTwilightEvening = nautical.set;
        mSun.civilTwilightMorning = civil.rise;
        mSun.civilTwilightEvening = civil.set;
        mSun.goldenHourMorning = golden.rise;
        mSun.goldenHourEvening = golden.set;

        // convert from deg to rad
        double latitude_rad =  latitude * DEG;
        double longitude_rad = longitude * DEG;

        // calculate moon phase and moonrise/moonset
        mMoon = new RiseSetInfo();

        // Placeholder in the device zone; it is replaced by one of the shifted transit calendars
        // whenever transitValid becomes true.
        Calendar calTransit = Calendar.getInstance();

        // SunMoonCalculator is started at hour 12 minus zone, split into whole hours and minutes:
        // zone 2 gives 10:00, zone 5.5 gives 6:30 and zone -3.5 gives 15:30. The int casts
        // truncate toward zero, so zone 12.5 gives -0.5, hour 0 and minute -30.
        double transit_time = 12.0-zone;
        int transit_hour = (int)(transit_time);
        int transit_minute = (int)((transit_time - transit_hour) * 60.0);

        try
        {
            // Calendar.MONTH is 0-based, so adding 1 passes a 1-based month; convert2Calendar
            // subtracts 1 again when reading getDate results.
            SunMoonCalculator sunMoonCalculator = new SunMoonCalculator(date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH), transit_hour, transit_minute, 0, longitude_rad, latitude_rad);
            sunMoonCalculator.calcSunAndMoon();

            // Three transit candidates are tried in order, and the first whose zone-shifted
            // calendar falls on the same day as date wins, so a later candidate is used only when
            // the earlier ones land on another day.
            int[] transit1 = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit1);
            int[] transit2 = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit2);
            int[] transit3 = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit3);

            Calendar cal1 = convert2Calendar(transit1, zone);
            if (isSameDay(cal1, date)) {
                // The hour value is built from the unshifted getDate fields, not from the
                // zone-shifted calendar; for example 14, 30, 36 gives 14 + 0.5 + 0.01 = 14.51.
                mMoon.transit = transit1[3] + transit1[4]/60.0 + transit1[5]/3600.0;
                mMoon.transitValid = true;
                calTransit = cal1;
            } else {
                Calendar cal2 = convert2Calendar(transit2, zone);
                if (isSameDay(cal2, date)) {
                    mMoon.transit = transit2[3] + transit2[4]/60.0 + transit2[5]/3600.0;
                    mMoon.transitValid = true;
                    calTransit = cal2;
                } else {
                    Calendar cal3 = convert2Calendar(transit3, zone);
                    if (isSameDay(cal3, date)) {
                        mMoon.transit = transit3[3] + transit3[4]/60.0 + transit3[5]/3600.0;
                        mMoon.transitValid = true;
                        calTransit = cal3;
                    } else {
                        // Zero transit with the flag false marks that none of the three candidates
                        // falls on the requested day.
                        mMoon.transitValid = false;
                        mMoon.transit = 0.0;
                    }
                }
            }

            // correct transit
            if (mMoon.transit > 24.0) {
                mMoon.transit -= 24.0;
            } else if (mMoon.transit < 0.0) {
                mMoon.transit += 24.0;
            }

            // Taken from SunMoonCalculator in radians and turned into degrees with RAD.
            mMoon.declination = sunMoonCalculator.moon.declination * RAD;
            // get phase
            mMoon.phase = sunMoonCalculator.moon.illuminationPhase;
            if (sunMoonCalculator.moon.illuminationPhase < 1.0) {
                mMoon.phaseIdx = 0;
            } else if (sunMoonCalculator.moon.illuminationPhase > 99.0) {
                mMoon.phaseIdx = 4;
            } else if (sunMoonCalculator.moonAge < 14.765) {
                // waxing
                if (sunMoonCalculator.moon.illuminationPhase < 49.0) {
                    mMoon.phaseIdx = 1;
                } else if (sunMoonCalculator.moon.illuminationPhase < 51.0) {
                    mMoon.phaseIdx = 2;
                } else {
                    mMoon.phaseIdx = 3;
                }
            } else {
                // waning
                if (sunMoonCalculator.moon.illuminationPhase >= 51.0) {
                    mMoon.phaseIdx = 5;
                } else if (sunMoonCalculator.moon.illuminationPhase >= 49.0) {
                    mMoon.phaseIdx = 6;
                } else {
                    mMoon.phaseIdx = 7;
                }
            }
        } catch (Exception ex) {
            Log.e("LunaSolCalLib", "Calculator::calc: excecption: " + ex.getMessage());
        }

        // When a transit was found, the moon details are taken at the transit instant. Subtracting
        // the zone minutes undoes the shift added by convert2Calendar, which gives the UT transit
        // time. calTransit is only read on this branch, and it is always assigned before
        // transitValid becomes true.
        Calendar calMoonDetails = Calendar.getInstance(mTimeZoneUTC);
        if (mMoon.transitValid) {
            calMoonDetails = (Calendar) calTransit.clone();
            calMoonDetails.add(Calendar.MINUTE, (int)(zone * 60.0) * -1);
        } else {
            // Without a transit on the requested day, the moon details are taken at the instant of
            // date itself.
            calMoonDetails.setTimeInMillis(date.getTimeInMillis());
        }

        CelestialMoonDetails details = mCelestialCalculator.calcMoonDetails(calMoonDetails);
        mMoon.phase = details.visibility;
        mMoon.moonage = details.age;
        mMoon.distance = details.distance;

        // Moon rise/set use date and zone, unlike the sun rise/set call, which gets no zone.
        CelestialObjectRiseSet moon_risset = mCelestialCalculator.calcMoonRiseSet(date, zone, latitude, longitude);
        if (moon_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ||
            moon_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon) {
            mMoon.riseValid = false;
            mMoon.setValid = false;
        } else {
            // Rise is valid for Normal or SetInvalid and set is valid for Normal or RiseInvalid,
            // so at most one of the two is dropped on days when the moon only rises or only sets.
            mMoon.riseValid = ((moon_risset.type == CelestialObjectRiseSet.RiseSetType.Normal) ||
                    (moon_risset.type == CelestialObjectRiseSet.RiseSetType.SetInvalid));
            mMoon.setValid = ((moon_risset.type == CelestialObjectRiseSet.RiseSetType.Normal) ||
                    (moon_risset.type == CelestialObjectRiseSet.RiseSetType.RiseInvalid));
            mMoon.rise = moon_risset.rise;
            mMoon.set = moon_risset.set;
            mMoon.type = moon_risset.type;
        }
    }

    /**
     * Empty records let most getters be called before calc without a NullPointerException; they
     * return zeros and false until then.
     */
    public Calculator() {
        mTimeZoneUTC = TimeZone.getTimeZone("UTC");
        mCelestialCalculator = new CelestialCalculator();
        mSun = new RiseSetInfo();
        mMoon = new RiseSetInfo();
    }

    /**
     * Builds a UTC calendar from a getDate array ordered year, 1-based month, day, hour, minute,
     * second, then adds the zone as whole minutes. Zone 5.75 adds 345 minutes, and the calendar
     * rolls over into the next day when the sum passes midnight.
     */
    private Calendar convert2Calendar(int[] date, double zone) {
        Calendar cal = Calendar.getInstance(mTimeZoneUTC);

        cal.set(Calendar.YEAR, date[0]);
        cal.set(Calendar.MONTH, date[1]-1);
        cal.set(Calendar.DAY_OF_MONTH, date[2]);
        cal.set(Calendar.HOUR_OF_DAY, date[3]);
        cal.set(Calendar.MINUTE, date[4]);
        cal.set(Calendar.SECOND, date[5]);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.MINUTE, (int)(zone * 60.0));

        return cal;
    }

    /**
     * Compares era, year and day of year as each calendar reports them in its own time zone, so a
     * shifted UTC calendar is matched by its wall-clock day against date's local day. A null
     * argument throws IllegalArgumentException.
     */
    private static boolean isSameDay(Calendar date1, Calendar date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (date1.get(Calendar.ERA) == date2.get(Calendar.ERA) &&
                date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
                date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR));
    }

    // sun and moon for a single date
    public void calc(double latitude, double longitude, Calendar date, double zone) {
        // Same steps as the two-date overload, with date also used for the sun details and
        // twilight. This overload does not wrap the transit into 0 to 24, and leaves transit at
        // its fresh 0.0 when no candidate matches.
        mSun = new RiseSetInfo();

        CelestialSunDetails sun_details = mCelestialCalculator.calcSunDetails(date, zone, latitude);

        mSun.equationOfTime = sun_details.eot;
        mSun.declination = sun_details.decl;

        CelestialObjectRiseSet sun_risset = mCelestialCalculator.calcSunRiseSet(date, latitude, longitude);
        if (sun_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ||
            sun_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon) {
            mSun.riseValid = false;
            mSun.setValid = false;
        } else {
            mSun.riseValid = true;
            mSun.setValid = true;
        }

        mSun.rise = sun_risset.rise;
        mSun.set = sun_risset.set;
        mSun.type = sun_risset.type;

        mSun.distance = sun_risset.distance;

        mSun.transitValid = ! (sun_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon);
        mSun.transit = sun_risset.transit;

        // twilight
        CelestialObjectRiseSet astronomical = mCelestialCalculator.calcAstronomicalTwilight(date, latitude, longitude);
        CelestialObjectRiseSet nautical = mCelestialCalculator.calcNauticalTwilight(date, latitude, longitude);
        CelestialObjectRiseSet civil = mCelestialCalculator.calcCivilTwilight(date, latitude, longitude);
        CelestialObjectRiseSet golden = mCelestialCalculator.calcGoldenHour(date, latitude, longitude);

        mSun.astronomicalTwilightValid = (astronomical.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.nauticalTwilightValid = (nautical.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.civilTwilightValid = (civil.type == CelestialObjectRiseSet.RiseSetType.Normal);
        mSun.goldenHourValid = (golden.type == CelestialObjectRiseSet.RiseSetType.Normal);

        mSun.astronomicalTwilightMorning = astronomical.rise;
        mSun.astronomicalTwilightEvening = astronomical.set;
        mSun.nauticalTwilightMorning = nautical.rise;
        mSun.nauticalTwilightEvening = nautical.set;
        mSun.civilTwilightMorning = civil.rise;
        mSun.civilTwilightEvening = civil.set;
        mSun.goldenHourMorning = golden.rise;
        mSun.goldenHourEvening = golden.set;

        // convert from deg to rad
        double latitude_rad =  latitude * DEG;
        double longitude_rad = longitude * DEG;

        // calculate moon phase and moonrise/moonset
        mMoon = new RiseSetInfo();

        Calendar calTransit = Calendar.getInstance();

        // Same start time as the other overload: 12 minus zone, split into truncated hours and
        // minutes.
        double transit_time = 12.0-zone;
        int transit_hour = (int)(transit_time);
        int transit_minute = (int)((transit_time - transit_hour) * 60.0);

        try
        {
            SunMoonCalculator sunMoonCalculator = new SunMoonCalculator(date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH), transit_hour, transit_minute, 0, longitude_rad, latitude_rad);
            sunMoonCalculator.calcSunAndMoon();

            int[] transit1 = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit1);
            int[] transit2 = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit2);
            int[] transit3 = SunMoonCalculator.getDate(sunMoonCalculator.moon.transit3);

            // Candidates are tried in order and the first on the same day as date sets transit,
            // transitValid and calTransit together.
            Calendar cal1 = convert2Calendar(transit1, zone);
            if (isSameDay(cal1, date)) {
                mMoon.transit = transit1[3] + transit1[4]/60.0 + transit1[5]/3600.0;
                mMoon.transitValid = true;
                calTransit = cal1;
            } else {
                Calendar cal2 = convert2Calendar(transit2, zone);
                if (isSameDay(cal2, date)) {
                    mMoon.transit = transit2[3] + transit2[4]/60.0 + transit2[5]/3600.0;
                    mMoon.transitValid = true;
                    calTransit = cal2;
                } else {
                    Calendar cal3 = convert2Calendar(transit3, zone);
                    if (isSameDay(cal3, date)) {
                        mMoon.transit = transit3[3] + transit3[4]/60.0 + transit3[5]/3600.0;
                        mMoon.transitValid = true;
                        calTransit = cal3;
                    } else {
                        // The record was just created, so transit stays 0.0 here.
                        mMoon.transitValid = false;
                    }
                }
            }

            // The declination is turned from radians into degrees with RAD.
            mMoon.declination = sunMoonCalculator.moon.declination * RAD;
            // get phase
            mMoon.phase = sunMoonCalculator.moon.illuminationPhase;
            if (sunMoonCalculator.moon.illuminationPhase < 1.0) {
                mMoon.phaseIdx = 0;
            } else if (sunMoonCalculator.moon.illuminationPhase > 99.0) {
                mMoon.phaseIdx = 4;
            } else if (sunMoonCalculator.moonAge < 14.765) {
                // waxing
                if (sunMoonCalculator.moon.illuminationPhase < 49.0) {
                    mMoon.phaseIdx = 1;
                } else if (sunMoonCalculator.moon.illuminationPhase < 51.0) {
                    mMoon.phaseIdx = 2;
                } else {
                    mMoon.phaseIdx = 3;
                }
            } else {
                // waning
                if (sunMoonCalculator.moon.illuminationPhase >= 51.0) {
                    mMoon.phaseIdx = 5;
                } else if (sunMoonCalculator.moon.illuminationPhase >= 49.0) {
                    mMoon.phaseIdx = 6;
                } else {
                    mMoon.phaseIdx = 7;
                }
            }
        } catch (Exception ex) {
            Log.e("LunaSolCalLib", "Calculator::calc: excecption: " + ex.getMessage());
        }

        // With a transit, subtracting the zone minutes undoes convert2Calendar's shift; without
        // one, the instant of date is used.
        Calendar calMoonDetails = Calendar.getInstance(mTimeZoneUTC);
        if (mMoon.transitValid) {
            calMoonDetails = (Calendar) calTransit.clone();
            calMoonDetails.add(Calendar.MINUTE, (int)(zone * 60.0) * -1);
        } else {
            calMoonDetails.setTimeInMillis(date.getTimeInMillis());
        }

        CelestialMoonDetails details = mCelestialCalculator.calcMoonDetails(calMoonDetails);
        mMoon.phase = details.visibility;
        mMoon.moonage = details.age;
        mMoon.distance = details.distance;

        // Rise, set and type are copied only for types other than the two all-day ones, so those
        // days leave rise and set at 0.0 and the type null.
        CelestialObjectRiseSet moon_risset = mCelestialCalculator.calcMoonRiseSet(date, zone, latitude, longitude);
        if (moon_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon ||
            moon_risset.type == CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon) {
            mMoon.riseValid = false;
            mMoon.setValid = false;
        } else {
            mMoon.riseValid = ((moon_risset.type == CelestialObjectRiseSet.RiseSetType.Normal) ||
                    (moon_risset.type == CelestialObjectRiseSet.RiseSetType.SetInvalid));
            mMoon.setValid = ((moon_risset.type == CelestialObjectRiseSet.RiseSetType.Normal) ||
                    (moon_risset.type == CelestialObjectRiseSet.RiseSetType.RiseInvalid));
            mMoon.rise = moon_risset.rise;
            mMoon.set = moon_risset.set;
            mMoon.type = moon_risset.type;
        }
    }

    /**
     * Writes the calendar's zone name and date fields to the log; the month is Calendar's 0-based
     * value, so January prints as 0.
     */
    private void dumpCalendar(String txt, Calendar cal) {
        Log.i("Calculator", txt);
        Log.i("Calculator", String.format("TimeZone: %s", cal.getTimeZone().getDisplayName()));
        Log.i("Calculator", String.format("Year: %d", cal.get(Calendar.YEAR)));
        Log.i("Calculator", String.format("Month: %d", cal.get(Calendar.MONTH)));
        Log.i("Calculator", String.format("Day: %d", cal.get(Calendar.DAY_OF_MONTH)));
        Log.i("Calculator", String.format("Hour: %d", cal.get(Calendar.HOUR_OF_DAY)));
        Log.i("Calculator", String.format("Minute: %d", cal.get(Calendar.MINUTE)));
    }
}
