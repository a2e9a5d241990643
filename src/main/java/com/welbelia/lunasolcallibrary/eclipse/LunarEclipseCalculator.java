/*
 * Finds upcoming lunar eclipses for an observer's position, using rows of coefficients from the
 * bundled eclipse database. init must succeed first, because getNextEvent returns null until the
 * database has been opened through LunarEclipseDatabase. For each row dated at or after the
 * requested day, createCircumstance turns the seven contact times into altitudes for the observer.
 * A row is skipped when none of its contacts is above the horizon or when its type does not match.
 * Each remaining row becomes a LunarEclipse, with times built in UTC by getTime, getDateTime and
 * jd2Calendar.
 */
package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;

public class LunarEclipseCalculator {

    private static final String TAG = "LunarEclipseCalculator";

    /**
     * Eclipse database helper.
     */
    private final EclipseDatabase lunarEclipseDB;

    /**
     * Set only by init; false until the database has been opened successfully.
     */
    private boolean initialized = false;

    private final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Number of leading columns read from each row into erc; a row with fewer columns fails in
     * getDouble.
     */
    private static final int ELEMENTS_COUNT = 22;

    public LunarEclipseCalculator(Context context) {
        super();
        lunarEclipseDB = new LunarEclipseDatabase(context);
    }

    /**
     * Opens the database without forcing a fresh copy; a copy is still made when the stored
     * version preference differs or the file is missing or empty.
     */
    public void init() {
        initialized = lunarEclipseDB.init(false);
    }

    /**
     * Latitude and longitude are in degrees, and only the year, month and day of cal are used. A
     * null type accepts any eclipse. Returns null when the calculator is not initialized or when
     * no matching eclipse is found.
     */
    public LunarEclipse getNextEvent(double latitude, double longitude, Calendar cal, LunarEclipse.Type type) {
        LunarEclipse result = null;
        if (initialized) {
            List<LunarEclipse> eclipses = getNextEvents(latitude, longitude, cal, 1, type);

            if (eclipses != null && eclipses.size() > 0) {
                result = eclipses.get(0);
            }
        }

        return result;
    }

    private List<LunarEclipse> getNextEvents(double vobsLat, double vobsLon, Calendar vdate, int count, LunarEclipse.Type type) {

        List<LunarEclipse> eRList = new ArrayList<LunarEclipse>();


        double jd, erc[] = new double[ELEMENTS_COUNT];
        LunarCircumstance c1, c2, c3, c4, c5, c6, c7;


        // Converts to radians. The longitude's sign is flipped here because createCircumstance
        // subtracts it from the hour angle.
        vobsLat=(vobsLat * PI)/180;
        vobsLon = (-1 * vobsLon * PI) / 180;

        // Calendar months start at 0, so 1 is added to match the 1..12 range that jdate expects.
        jd = jdate(vdate.get(Calendar.YEAR), vdate.get(Calendar.MONTH) + 1, vdate.get(Calendar.DAY_OF_MONTH));
        // searchElements returns rows whose e0 is at or after jd, or null on failure, in which
        // case an empty list is returned.
        Cursor elements = lunarEclipseDB.searchElements(jd);
        if (elements != null) {
            // Besides the count check below, the loop stops once two eclipses have been collected,
            // whatever count is passed in.
            while (elements.moveToNext() && eRList.size() < 2) {
                // erc is reused for every row; all 22 slots are overwritten, so no values leak
                // from the previous row.
                for (int j=0; j<ELEMENTS_COUNT; j++) {
                    erc[j] =  elements.getDouble(j);
                }
                // Columns 9 to 15 hold the times of contacts c1 to c7 in order; c1, c4 and c7 are
                // always computed.
                c1 = createCircumstance(erc, 9,  vobsLat,  vobsLon);
                c4 = createCircumstance(erc, 12, vobsLat,  vobsLon);
                c7 = createCircumstance(erc, 15,  vobsLat, vobsLon);

                // erc[5] decides which contacts exist. Below 3, the partial contacts c2 and c6
                // exist; below 2, the total contacts c3 and c5 exist as well. For example, 2.5
                // gives a PARTIAL eclipse and 1.5 a TOTAL one.
                if (erc[5]<3) {
                    c2 = createCircumstance(erc, 10, vobsLat,  vobsLon);
                    c6 = createCircumstance(erc, 14, vobsLat,  vobsLon);
                    if (erc[5]<2) {
                        c3 = createCircumstance(erc, 11, vobsLat,  vobsLon);
                        c5 = createCircumstance(erc, 13, vobsLat,  vobsLon);
                    } else {
                        // Placeholders marked NO_EVENT stand in for contacts the row does not
                        // have, which keeps the checks below free of null tests.
                        c3 = new LunarCircumstance();
                        c3.visibility = LunarCircumstance.Visibility.NO_EVENT;
                        c5 = new LunarCircumstance();
                        c5.visibility = LunarCircumstance.Visibility.NO_EVENT;
                    }
                } else {
                    c2 = new LunarCircumstance();
                    c2.visibility = LunarCircumstance.Visibility.NO_EVENT;
                    c3 = new LunarCircumstance();
                    c3.visibility = LunarCircumstance.Visibility.NO_EVENT;
                    c5 = new LunarCircumstance();
                    c5.visibility = LunarCircumstance.Visibility.NO_EVENT;
                    c6 = new LunarCircumstance();
                    c6.visibility = LunarCircumstance.Visibility.NO_EVENT;
                }

                // When no contact is above the horizon for this observer, c4 is marked NO_EVENT so
                // that the check below drops the row.
                if (c1.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON
                        && c2.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON
                        && c3.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON
                        && c4.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON
                        && c5.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON
                        && c6.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON
                        && c7.visibility != LunarCircumstance.Visibility.ABOVE_HORIZON) {
                    c4.visibility = LunarCircumstance.Visibility.NO_EVENT;
                }
                LunarEclipse.Type eventType = getType(c3, c2);

                // A row whose type does not match is skipped, and the loop moves on to the next
                // row.
                if (c4.visibility != LunarCircumstance.Visibility.NO_EVENT && (type == null || type == eventType)) {
                    LunarEclipse leItem = new LunarEclipse();

                    leItem.setType(eventType);

                    // The date field and the mid time are both taken from the c4 time.
                    Calendar midDate = getTime(c4.t, erc);
                    leItem.setDate(midDate);

                    // The before flag is true for starting contacts and false for ending ones, so
                    // getDateTime moves the day in the right direction across midnight.
                    leItem.setPenumbralBegin(getDateTime(midDate, c4.t, c1.t, erc, true));
                    leItem.setPenumbralEnd(getDateTime(midDate, c4.t, c7.t, erc, false));
                    if (c2.visibility != LunarCircumstance.Visibility.NO_EVENT) {
                        leItem.setPartialBegin(getDateTime(midDate, c4.t, c2.t, erc, true));
                    }
                    if (c6.visibility != LunarCircumstance.Visibility.NO_EVENT) {
                        leItem.setPartialEnd(getDateTime(midDate, c4.t, c6.t, erc, false));
                    }
                    if (c3.visibility != LunarCircumstance.Visibility.NO_EVENT) {
                        leItem.setTotalBegin(getDateTime(midDate, c4.t, c3.t, erc, true));
                    }
                    if (c5.visibility != LunarCircumstance.Visibility.NO_EVENT) {
                        leItem.setTotalEnd(getDateTime(midDate, c4.t, c5.t, erc, false));
                    }

                    leItem.setMid(getTime(c4.t, erc));

                    // Altitudes are copied even from placeholder contacts, whose altitude was
                    // never computed here.
                    leItem.setPenumbralBeginAlt(c1.altitude);
                    leItem.setPenumbralEndAlt(c7.altitude);
                    leItem.setPartialBeginAlt(c2.altitude);
                    leItem.setPartialEndAlt(c6.altitude);
                    leItem.setTotalBeginAlt(c3.altitude);
                    leItem.setTotalEndAlt(c5.altitude);
                    leItem.setMidAlt(c4.altitude);

                    eRList.add(leItem);
                    if (eRList.size() == count) {
                        break;
                    }
                }
            }
            elements.close();
        }

        return eRList;
    }

    /**
     * Relies on c3 existing only when c2 also exists, as set up by the erc[5] checks.
     */
    private LunarEclipse.Type getType(LunarCircumstance totalBegin, LunarCircumstance partialBegin) {
        return (totalBegin.visibility != LunarCircumstance.Visibility.NO_EVENT)
                ? LunarEclipse.Type.TOTAL
                : (partialBegin.visibility != LunarCircumstance.Visibility.NO_EVENT)
                    ? LunarEclipse.Type.PARTIAL
                    : LunarEclipse.Type.PENUMBRAL;
    }

    /**
     * Computes the observer's altitude at the contact time erc[idx]. erc[16..18] give deltaT and
     * erc[19..21] give the declination, each as a quadratic in t.
     */
    private LunarCircumstance createCircumstance(double[] erc, int idx, double vobsLat, double vobsLon) {
        LunarCircumstance lc = new LunarCircumstance();
        lc.t = erc[idx];
        double deltaT = lc.t*(erc[18]*lc.t + erc[17]) + erc[16];
        double moonDecl = (lc.t*(lc.t*erc[21]+erc[20])+erc[19]) * PI / 180;
        // The hour angle in degrees; subtracting the sign-flipped longitude after the radian
        // conversion adjusts it for the observer.
        double sh = 15.0 * (erc[6] + 1.00273791 * (lc.t - erc[2] / 3600.0)) - deltaT;
        sh = (sh * PI) / 180 - vobsLon;
        // Standard altitude formula: asin(sin lat × sin dec + cos lat × cos dec × cos hour angle).
        double h = asin(sin(vobsLat)*sin(moonDecl) + cos(vobsLat)*cos(moonDecl)*cos(sh));
        // Applies a correction scaled by erc[7] in degrees and by the cosine of the altitude found
        // in the line above.
        h = h - asin(sin(erc[7] * PI / 180) * cos(h));
        lc.altitude = (h * 180) / PI;

        // With erc[8] = 0, an altitude of -1.0 is below -0.5667 and so BELOW_HORIZON, while -0.3
        // is not and becomes ABOVE_HORIZON with its altitude stored as 0.
        if (lc.altitude < erc[8] - 0.5667) {
            lc.visibility = LunarCircumstance.Visibility.BELOW_HORIZON;
        } else if (lc.altitude < 0) {
            lc.altitude=0;
            lc.visibility = LunarCircumstance.Visibility.ABOVE_HORIZON;
        } else {
            lc.visibility = LunarCircumstance.Visibility.ABOVE_HORIZON;
        }

        return  lc;
    }

    /**
     * Converts Calendar date to Julian day number
      * @param year
     * @param i_month  (1..12)
     * @param i_day
     * @return Julian day number
     */
    private int jdate(int year, int i_month, int i_day) {
        double i=year;
        double m=i_month;
        double d=i_day;
        // Counts the year from March, so January and February belong to the previous year. For
        // example, 2000-01-01 gives m = 10, i = 1999 and c = 19, and the sum comes to 2451545.
        if (m>2) { m-=3; } else { m+=9; i--; }
        double c=floor(i/100);
        return (int)(floor((146097*c)/4)+floor((1461*(i-100*c))/4)+floor((153*m+2)/5)+d+1721119);
    }

    private Calendar getTime(double t, double[] erc) {
       // Shifts t by erc[1] and by erc[2] less 30 seconds. The minute is floored, so 1.999 hours
       // gives 1:59.
       double t2 = (t + erc[1] - (erc[2] - 30.0) / 3600.0);
        // Wraps once into the 0..24 hour range. Minutes are rounded, as in getHourMinutes.
        if (t2 < 0) {
            t2 += 24.0;
        }
        if (t2 >= 24.0) {
            t2 -= 24.0;
        }
        int hour0 = (int) Math.floor(t2);
        int minute0 = (int) Math.floor((t2 * 60.0) - (hour0 * 60.0));
        // The day comes from erc[0] alone and is not moved when t2 wraps past midnight.
        Calendar date = jd2Calendar(erc[0]);
        date.set(Calendar.HOUR_OF_DAY, hour0);
        date.set(Calendar.MINUTE, minute0);
        date.set(Calendar.SECOND, 0);

        return date;
    }

    /**
     * Takes the year, month and day from midDate and the hour and minute from timeT. For example,
     * a mid time of 00:20 and a start at 23:40 with before set puts the start on the previous day;
     * an end at 01:10 after a mid time of 23:50 moves to the next day.
     */
    private Calendar getDateTime(Calendar midDate, double midT, double timeT, double[] erc, boolean before) {
        int[] midHourMinutes = getHourMinutes(midT, erc);
        int[] hourMinutes = getHourMinutes(timeT, erc);

        Calendar date = Calendar.getInstance(UTC);
        date.set(Calendar.YEAR, midDate.get(Calendar.YEAR));
        date.set(Calendar.MONTH, midDate.get(Calendar.MONTH));
        date.set(Calendar.DAY_OF_MONTH, midDate.get(Calendar.DAY_OF_MONTH));
        date.set(Calendar.HOUR_OF_DAY, hourMinutes[0]);
        date.set(Calendar.MINUTE, hourMinutes[1]);
        date.set(Calendar.SECOND, 0);

        // Only hours are compared, so a contact in the same hour as mid stays on the mid date.
        if (before) {
            if (hourMinutes[0] > midHourMinutes[0]) {
                date.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            if (hourMinutes[0] < midHourMinutes[0]) {
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return date;
    }

    /**
     * Same shift and wrap as getTime, but returns {hour, minute} without building a date.
     */
    private int[] getHourMinutes(double t, double[] erc) {
        double t2 = (t + erc[1] - (erc[2] - 30.0) / 3600.0);
        if (t2 < 0) {
            t2 += 24.0;
        }
        if (t2 >= 24.0) {
            t2 -= 24.0;
        }
        int hour0 = (int) Math.floor(t2);
        int minute0 = (int) Math.floor((t2 * 60.0) - (hour0 * 60.0));

        return new int[]{hour0, minute0};
    }

    /**
     * Converts a Julian day number to a UTC Calendar. For example, 2451545.0 gives a = 15, Z =
     * 2451558, c = 6715 and e = 14, which yields 1 January 2000 at 12:00:00.
     */
    static Calendar jd2Calendar(double JD) {
        double Z = floor(JD);
        double F = JD - Z;
        // Corrects Z for dates from 2299161 onward; smaller values skip this step.
        if(Z >= 2299161.0)
        {
            double a = floor((Z - 1867216.25) / 36524.25);
            Z += (1.0 + a - floor(0.25 * a));
        }
        // Julian days start at noon; adding 0.5 moves the start to midnight, and a fraction that
        // reaches 1 carries into Z.
        F += 0.5;
        if(F >= 1.0)
        {
            --F;
            ++Z;
        }
        double b = Z + 1524.0;
        double c = floor((b - 2439870.0 - 122.1) / 365.25 + 6680.0);
        double d = floor(365.25 * c);
        double e = floor((b - d) / 30.6001);
        double day   = floor(b - d - floor(30.6001 * e));
        double month = floor(e - 1.0);
        if(month > 12.0)
            month -= 12.0;
        // Takes c minus 4715 and then one more off for months after February.
        double year = floor(c - 4715.0);
        if (month > 2.0)
            year -= 1.0;
        // A year at or below zero is lowered by one and then has its sign dropped below, so 0
        // comes out as 1.
        if(0.0 >= year)
            year -= 1.0;

        double temph = F * 24.0;
        double hour = floor(temph);
        temph -= hour;
        temph *= 60.0;
        double min = floor(temph);
        temph -= min;
        temph *= 60.0;
        double sec = floor(temph);
        temph -= sec;

        // Rounds the seconds up when the remainder is over half a second; 60 seconds is passed on
        // to Calendar as it stands.
        if (temph > 0.5) { // we adjust the seconds if necessary;
            sec += 1.0;
        }

        if (year < 0) {
            year = -year;
        }

        // Only the fields set below are overwritten; the milliseconds keep the value from the
        // current time.
        Calendar jt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        jt.set(Calendar.YEAR, (int)year);
        jt.set(Calendar.MONTH, (int)month - 1);
        jt.set(Calendar.DAY_OF_MONTH, (int)day);
        jt.set(Calendar.HOUR_OF_DAY, (int)hour);
        jt.set(Calendar.MINUTE, (int)min);
        jt.set(Calendar.SECOND, (int)sec);

        return jt;
    }

}
