/*
 * Computes the local circumstances of solar eclipses for one observer. getNextEvents reads rows of
 * 28 numeric elements near a Julian day from SolarEclipseDatabase and finds the time of maximum by
 * Newton iteration. From that it finds the contact times c1..c4, tests the Sun's altitude at each,
 * and replaces contacts below the horizon with sunrise or sunset times. It then builds a
 * SolarEclipse with times, altitudes, azimuth, magnitude and obscuration. The five circumstance
 * fields and rhoSin0/rhoCos0 are shared by all the helper methods and overwritten for each row,
 * and init must run before getNextEvent returns anything but null.
 */
package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.welbelia.lunasolcallibrary.eclipse.SolarCircumstance.EventType.C1;
import static com.welbelia.lunasolcallibrary.eclipse.SolarCircumstance.EventType.C2;
import static com.welbelia.lunasolcallibrary.eclipse.SolarCircumstance.EventType.C4;
import static com.welbelia.lunasolcallibrary.eclipse.SolarCircumstance.EventType.MID;

/**
 * Solar eclipse calculator
 */
public class SolarEclipseCalculator {

    private static final String TAG = "SolarEclipseCalculator";

    /**
     * Number of double columns read from each database row and the length of calcParam; the
     * helpers index it from 0 to 27.
     */
    private static final int ELEMENTS_COUNT = 28;
    /**
     * Holds the result of the database init call; getNextEvent returns null while this is false.
     */
    private boolean initialized = false;

    private final EclipseDatabase solarEclipseDB;
    /**
     * Zone given to the calendars built in getDateTime.
     */
    private final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Working state for one element row: c1 and c4 are the outer contacts, c2 and c3 the inner
     * ones, mid the maximum. The helpers read and write these fields directly rather than passing
     * results back.
     */
    private SolarCircumstance c1, c2, c3, c4, mid;
    /**
     * Observer position terms set at the start of getNextEvents and read by every timelocdependent
     * call, so they must be set before any iteration runs.
     */
    private double rhoSin0, rhoCos0;

    /**
     * Only builds the database helper; init must be called before any search.
     */
    public SolarEclipseCalculator(Context ctx) {
        solarEclipseDB = new SolarEclipseDatabase(ctx);
    }

    /**
     * Opens the database, records whether that worked, and creates the five circumstance objects
     * the search relies on.
     */
    public void init() {
        this.initialized = this.solarEclipseDB.init(true);
        this.c1 = new SolarCircumstance(C1);
        this.c2 = new SolarCircumstance(SolarCircumstance.EventType.C2);
        this.c3 = new SolarCircumstance(SolarCircumstance.EventType.C3);
        this.c4 = new SolarCircumstance(SolarCircumstance.EventType.C4);
        this.mid = new SolarCircumstance(MID);
    }

    /**
     * Get the next solar eclipse based on the start date.
     *
     * @param latitude    Geographical latitude
     * @param longitude   Geographical longitude
     * @param startDate   The date to find the next eclipse for
     * @param filterParam The type of eclipse to find
     * @return The next eclipse
     */
    public SolarEclipse getNextEvent(double latitude,
                                     double longitude,
                                     Calendar startDate,
                                     SolarEclipse.Type filterParam) {
        if (this.initialized) {
            // Asks for one event, so getNextEvents returns as soon as the first matching eclipse
            // is built.
            List<SolarEclipse> eclipses = getNextEvents(latitude, longitude, startDate, 1, filterParam);
            if (eclipses != null && eclipses.size() > 0) {
                return eclipses.get(0);
            }
        }
        return null;
    }

    /**
     * Walks the element rows from the database cursor and keeps rows whose eclipse is locally
     * visible and matches filterParam. It stops at maxCount results, at two results, or when the
     * rows run out. Rows with no visible phase are skipped and do not count. The cursor is closed
     * in every case.
     */
    private List<SolarEclipse> getNextEvents(double latitude,
                                             double longitude,
                                             Calendar startDate,
                                             int maxCount,
                                             SolarEclipse.Type filterParam) {
        double geocentricLat, latRad, longRad;
        // Reused for every row; each pass overwrites all 28 entries before they are read.
        double[] calcParam = new double[ELEMENTS_COUNT];
        int visibilityCode;
        Cursor cursor = null;

        List<SolarEclipse> eclipses = new ArrayList<>();

        latRad = latitude * Math.PI / 180.0;
        // Negated longitude in radians, e.g. 10.0 gives -0.1745. timelocdependent subtracts it
        // from mu, so an eastern longitude raises the hour angle.
        longRad = -1.0 * longitude * Math.PI / 180.0;

        try {
            // rhoSin0 becomes 0.99664719 * sin of the geocentric latitude and rhoCos0 its cosine.
            // The latRad terms are multiplied by 0.0, so they add nothing to either value.
            geocentricLat = Math.atan(Math.tan(latRad) * 0.99664719);
            rhoSin0 = Math.sin(geocentricLat) * 0.99664719 + Math.sin(latRad) * 0.0;
            rhoCos0 = Math.cos(geocentricLat) + Math.cos(latRad) * 0.0;

            // Calendar.MONTH is zero-based, hence the +1. Only the calendar date is used, read in
            // startDate's own zone, and the time of day is ignored.
            double jd = jdate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH));

            // Each row is later read by column index 0..27 as doubles.
            cursor = this.solarEclipseDB.searchElements(jd);
            if (cursor != null) {
                // The second bound caps the collected list at two even if maxCount is larger.
                while (cursor.moveToNext() && eclipses.size() < 2) {
                    // mid is reset in initMidCircumstance. The contacts are made anew, as they may
                    // be copies of mid left from the previous row.
                    c1 = new SolarCircumstance(C1);
                    c2 = new SolarCircumstance(SolarCircumstance.EventType.C2);
                    c3 = new SolarCircumstance(SolarCircumstance.EventType.C3);
                    c4 = new SolarCircumstance(SolarCircumstance.EventType.C4);

                    for (int i = 0; i < ELEMENTS_COUNT; i++) {
                        calcParam[i] = cursor.getDouble(i);
                    }

                    // Finds the time of maximum for this row before any contact is derived from
                    // it, since getc1c4 and getc2c3 start from mid.t.
                    initMidCircumstance(calcParam, longRad);
                    midobservational(mid, latRad);

                    // A non-positive magnitude means the observer is outside the l1a radius at
                    // maximum, so this row gives no eclipse here.
                    if (mid.magnitude > 0.0) {
                        getc1c4(calcParam, longRad);
                        // With no NaN involved, this holds when m is at least |l2a|, i.e. the
                        // observer is outside the inner radius at maximum and sees only a partial
                        // phase. Otherwise the eclipse is total or annular.
                        if (!(mid.m < mid.l2a) && !(mid.m < -mid.l2a)) {
                            // Partial
                            mid.localEventType = SolarEclipse.Type.PARTIAL;
                            observational(c1, latRad);
                            observational(c4, latRad);
                            // Each visible point adds one digit: c1 gives 100, mid 10, c4 1. For
                            // example, c1 and mid up with c4 down gives 110, so the end is
                            // replaced by the sunset time.
                            visibilityCode = 0;
                            if (c1.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode = 100;
                            if (mid.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode += 10;
                            if (c4.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode += 1;
                            // Codes not handled here, such as 101 with the Sun set at maximum,
                            // leave the contacts as computed.
                            if (visibilityCode == 110) {
                                getsunset(calcParam, c4, latRad, longRad);
                                observational(c4, latRad);
                                c4.visibility = SolarCircumstance.Visibility.SUNSET;
                            } else if (visibilityCode == 100) {
                                getsunset(calcParam, mid, latRad, longRad);
                                midobservational(mid, latRad);
                                mid.visibility = SolarCircumstance.Visibility.SUNSET;
                                // c4 becomes a copy of mid. The reported end then equals the
                                // sunset time.
                                c4 = mid.clone();
                            } else if (visibilityCode == 11) {
                                getsunrise(calcParam, c1, latRad, longRad);
                                observational(c1, latRad);
                                c1.visibility = SolarCircumstance.Visibility.SUNRISE;
                            } else if (visibilityCode == 1) {
                                getsunrise(calcParam, mid, latRad, longRad);
                                midobservational(mid, latRad);
                                mid.visibility = SolarCircumstance.Visibility.SUNRISE;
                                c1 = mid.clone();
                            } else if (visibilityCode == 0) {
                                // Sun below horizon
                                mid.localEventType = SolarEclipse.Type.NONE;
                            }
                        } else {
                            // Total or annular
                            getc2c3(calcParam, longRad);
                            // This must be set before observational runs on c2 and c3, because
                            // observational reads mid.localEventType to pick the sign of their
                            // position angle.
                            if (mid.l2a < 0.0) mid.localEventType = SolarEclipse.Type.TOTAL;
                            else mid.localEventType = SolarEclipse.Type.ANNULAR;
                            observational(c1, latRad);
                            observational(c2, latRad);
                            observational(c3, latRad);
                            observational(c4, latRad);

                            c2.m = 999.9;
                            c3.m = 999.9;
                            // Digits from the left stand for c1, c2, mid, c3 and c4. For example,
                            // 11100 means the Sun sets between maximum and third contact, so c3 is
                            // moved to sunset and c4 copies it.
                            visibilityCode = 0;
                            if (c1.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode = 10000;
                            if (c2.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode += 1000;
                            if (mid.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode += 100;
                            if (c3.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode += 10;
                            if (c4.visibility == SolarCircumstance.Visibility.ABOVE_HORIZON) visibilityCode += 1;
                            if (visibilityCode == 11110) {
                                getsunset(calcParam, c4, latRad, longRad);
                                observational(c4, latRad);
                                c4.visibility = SolarCircumstance.Visibility.SUNSET;
                            } else if (visibilityCode == 11100) {
                                getsunset(calcParam, c3, latRad, longRad);
                                observational(c3, latRad);
                                c3.visibility = SolarCircumstance.Visibility.SUNSET;
                                c4 = c3.clone();
                            } else if (visibilityCode == 11000) {
                                // Sunset falls before maximum here, so third contact is flagged to
                                // be disregarded and the end becomes the sunset time.
                                c3.visibility = SolarCircumstance.Visibility.BELOW_HORIZON_DISREGARD;
                                getsunset(calcParam, mid, latRad, longRad);
                                midobservational(mid, latRad);
                                mid.visibility = SolarCircumstance.Visibility.SUNSET;
                                c4 = mid.clone();
                            } else if (visibilityCode == 10000) {
                                mid.localEventType = SolarEclipse.Type.PARTIAL; // no total/annular phase visible
                                getsunset(calcParam, mid, latRad, longRad);
                                midobservational(mid, latRad);
                                mid.visibility = SolarCircumstance.Visibility.SUNSET;
                                c4 = mid.clone();
                            } else if (visibilityCode == 1111) {
                                getsunrise(calcParam, c1, latRad, longRad);
                                observational(c1, latRad);
                                c1.visibility = SolarCircumstance.Visibility.SUNRISE;
                            } else if (visibilityCode == 111) {
                                getsunrise(calcParam, c2, latRad, longRad);
                                observational(c2, latRad);
                                c2.visibility = SolarCircumstance.Visibility.SUNRISE;
                                c1 = c2.clone();
                            } else if (visibilityCode == 11) {
                                c2.visibility = SolarCircumstance.Visibility.BELOW_HORIZON_DISREGARD;
                                getsunrise(calcParam, mid, latRad, longRad);
                                midobservational(mid, latRad);
                                mid.visibility = SolarCircumstance.Visibility.SUNRISE;
                                c1 = mid.clone();
                            } else if (visibilityCode == 1) {
                                mid.localEventType = SolarEclipse.Type.PARTIAL; // no total/annular phase visible
                                getsunrise(calcParam, mid, latRad, longRad);
                                midobservational(mid, latRad);
                                mid.visibility = SolarCircumstance.Visibility.SUNRISE;
                                c1 = mid.clone();
                            } else if (visibilityCode == 0) {
                                // Sun below horizon
                                mid.localEventType = SolarEclipse.Type.NONE;
                            }
                        }
                        // Skipped rows do not count toward maxCount; the loop moves on to the next
                        // row.
                        if (mid.localEventType == SolarEclipse.Type.NONE) continue;
                        // The filter is applied to the local type, so a central eclipse downgraded
                        // to PARTIAL above matches only a PARTIAL filter.
                        if (filterParam != null && filterParam != mid.localEventType) continue;

                        // For total and annular eclipses the reported magnitude is the size ratio
                        // from midobservational rather than the fraction of diameter covered.
                        if (mid.localEventType == SolarEclipse.Type.ANNULAR || mid.localEventType == SolarEclipse.Type.TOTAL) {
                            mid.magnitude = mid.moon_div_sun;
                        }

                        SolarEclipse eclipse = new SolarEclipse();
                        eclipse.setType(mid.localEventType);

                        // The maximum time fixes the date; the contact times are placed relative
                        // to it in getDateTime.
                        Calendar maxCalendar = getTime(mid.t, calcParam);
                        eclipse.setDate(maxCalendar);
                        // c2 and c3 still hold fresh, unsolved circumstances for a partial
                        // eclipse, yet their times are converted too.
                        eclipse.setPartialBegin(getDateTime(maxCalendar, mid.t, c1.t, calcParam, true));
                        eclipse.setPartialEnd(getDateTime(maxCalendar, mid.t, c4.t, calcParam, false));
                        eclipse.setTotalBegin(getDateTime(maxCalendar, mid.t, c2.t, calcParam, true));
                        eclipse.setTotalEnd(getDateTime(maxCalendar, mid.t, c3.t, calcParam, false));
                        eclipse.setMaximumEclipse(maxCalendar);

                        // Altitudes come out as whole degrees; contacts moved to sunrise or sunset
                        // report 0.
                        eclipse.setPartialBeginAlt(getAlt(c1));
                        eclipse.setPartialEndAlt(getAlt(c4));
                        eclipse.setTotalBeginAlt(getAlt(c2));
                        eclipse.setTotalEndAlt(getAlt(c3));
                        eclipse.setMaximumEclipseAlt(getAlt(mid));
                        eclipse.setMaximumEclipseAzi(getAzi(mid));

                        eclipse.setMagnitude(getMagnitude(mid));
                        eclipse.setObscuration(getCoverage(mid));

                        eclipses.add(eclipse);
                        // Returns early once maxCount results exist, so the finally block still
                        // closes the cursor.
                        if (eclipses.size() == maxCount) return eclipses;
                    } else {
                        // No event
                        mid.localEventType = SolarEclipse.Type.NONE;
                    }
                }
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure stops the scan; eclipses collected so far are still returned.
            Log.e(TAG, "Failed to clone: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // May be empty when the cursor is null or no row qualifies; getNextEvent then returns
        // null.
        return eclipses;
    }

    /**
     * Newton iteration for the time of maximum, starting from t = 0. Each step moves t by (u*a +
     * v2*b)/nSquare, which drives the product of relative position and relative velocity toward
     * zero. It stops when |dt| is at most 1e-6 or after 50 steps.
     */
    private void initMidCircumstance(double[] param, double longRad) {
        // Clears any values left from the previous row before the solve reads them.
        mid.reset();
        mid.t = 0.0;
        mid = timelocdependent(param, mid, longRad);
        double dt = 1.0;
        int i = 0;
        while ((dt > 1.0E-6 || dt < -1.0E-6) && i < 50) {
            dt = (mid.u * mid.a + mid.v2 * mid.b) / mid.nSquare;
            mid.t = mid.t - dt;
            i++;
            mid = timelocdependent(param, mid, longRad);
        }
    }

    /**
     * Evaluates the row's polynomials at s.t: x and y are cubic (entries 6..9 and 10..13), d and
     * mu quadratic (14..16 and 17..19), with their time derivatives. l1 (20..22) and l2 (23..25)
     * are computed only for the types that use them, so other fields keep earlier values.
     */
    private void timedependent(double[] param, SolarCircumstance s) {
        s.x = ((param[9] * s.t + param[8]) * s.t + param[7]) * s.t + param[6];
        s.dx = (3.0 * param[9] * s.t + 2.0 * param[8]) * s.t + param[7];
        s.y = ((param[13] * s.t + param[12]) * s.t + param[11]) * s.t + param[10];
        s.dy = (3.0 * param[13] * s.t + 2.0 * param[12]) * s.t + param[11];
        s.d = ((param[16] * s.t + param[15]) * s.t + param[14]) * Math.PI / 180.0;
        s.sinD = Math.sin(s.d);
        s.cosD = Math.cos(s.d);
        s.dd = (2.0 * param[16] * s.t + param[15]) * Math.PI / 180.0;
        s.mu = ((param[19] * s.t + param[18]) * s.t + param[17]);
        // Only one 360 is removed, and only when mu is at least 360 before conversion to radians.
        if (s.mu >= 360.0) s.mu -= 360.0;
        s.mu = s.mu * Math.PI / 180.0;
        s.dmu = (2.0 * param[19] * s.t + param[18]) * Math.PI / 180.0;

        if (s.type == C1 || s.type == MID || s.type == C4) {
            s.l1 = (param[22] * s.t + param[21]) * s.t + param[20];
            s.dl1 = param[22] * 2.0 * s.t + param[21];
        }

        if (s.type == C2 || s.type == MID || s.type == SolarCircumstance.EventType.C3) {
            s.l2 = (param[25] * s.t + param[24]) * s.t + param[23];
            s.dl2 = param[25] * 2.0 * s.t + param[24];
        }
    }

    /**
     * Adds the observer's terms to timedependent. xi, eta and zeta come from rhoSin0, rhoCos0 and
     * the hour angle. u and v2 give the relative position, a and b their rates, and l1a and l2a
     * the radii corrected by zeta times entries 26 and 27. It returns the same object it was
     * given.
     */
    private SolarCircumstance timelocdependent(double[] param, SolarCircumstance s, double longRad) {
        timedependent(param, s);
        s.h = s.mu - longRad - param[5] / 13713.44;
        s.sinH = Math.sin(s.h);
        s.cosH = Math.cos(s.h);
        s.xi = rhoCos0 * s.sinH;
        s.eta = rhoSin0 * s.cosD - rhoCos0 * s.cosH * s.sinD;
        s.zeta = rhoSin0 * s.sinD + rhoCos0 * s.cosH * s.cosD;
        s.dxi = s.dmu * rhoCos0 * s.cosH;
        s.deta = s.dmu * s.xi * s.sinD - s.zeta * s.dd;
        s.u = s.x - s.xi;
        s.v2 = s.y - s.eta;
        s.a = s.dx - s.dxi;
        s.b = s.dy - s.deta;
        if (s.type == C1 || s.type == MID || s.type == C4) {
            s.l1a = (s.l1 - s.zeta * param[26]);
        }
        if (s.type == C2 || s.type == MID || s.type == SolarCircumstance.EventType.C3) {
            s.l2a = (s.l2 - s.zeta * param[27]);
        }
        // Divisor in every Newton step; a zero value would give infinite or NaN steps.
        s.nSquare = s.a * s.a + s.b * s.b;
        return s;
    }

    /**
     * Fills position angle, altitude, parallactic angle and azimuth for s from its current hour
     * angle and declination, using the geographic latitude. It marks the point as above the
     * horizon when the altitude exceeds -0.00524 radians.
     */
    private void observational(SolarCircumstance s, double latRad) {
        double sign = 1.0;
        // For the inner contacts of a total eclipse both position components are negated, which
        // turns the angle by half a turn.
        if (s.type != MID && mid.localEventType == SolarEclipse.Type.TOTAL && (s.type == SolarCircumstance.EventType.C2 || s.type == SolarCircumstance.EventType.C3))
            sign = -1.0;
        s.p = Math.atan2(sign * s.u, sign * s.v2);
        double slat = Math.sin(latRad);
        double clat = Math.cos(latRad);
        s.alt = Math.asin(s.sinD * slat + s.cosD * clat * s.cosH);
        s.q = Math.asin(s.sinH * clat / Math.cos(s.alt));
        // asin gives only -pi/2..pi/2, so q is reflected when eta is negative.
        if (s.eta < 0) {
            s.q = Math.PI - s.q;
        }
        s.v = s.p - s.q;
        s.azi = Math.atan2(-1.0 * s.sinH * s.cosD, s.sinD * clat - s.cosH * slat * s.cosD);
        if (s.alt > -0.00524) {
            s.visibility = SolarCircumstance.Visibility.ABOVE_HORIZON;
        } else {
            s.visibility = SolarCircumstance.Visibility.BELOW_HORIZON;
        }
    }

    /**
     * Adds m, the observer's distance from the shadow axis, and the two ratios that only the
     * maximum needs.
     */
    private void midobservational(SolarCircumstance s, double latRad) {
        observational(s, latRad);
        s.m = Math.sqrt(s.u * s.u + s.v2 * s.v2);
        // Example: l1a = 0.55, l2a = -0.01 and m = 0.2 give 0.35 / 0.54, about 0.648.
        s.magnitude = (s.l1a - s.m) / (s.l1a + s.l2a);
        // With the same numbers, 0.56 / 0.54 is about 1.037; above 1 for a total case, below 1 for
        // an annular one.
        s.moon_div_sun = (s.l1a - s.l2a) / (s.l1a + s.l2a);
    }

    /**
     * Refines an outer contact time until the distance from the axis equals l1a. sign is -1 for C1
     * so the root before maximum is taken, and +1 for C4. If temp exceeds 1 in size, sqrt gives
     * NaN, every NaN comparison is false, and the loop ends after that step.
     */
    private void c1c4iterate(double[] param, SolarCircumstance s, double longRad) {
        double sqrt, temp, dt, delta_t;
        double sign = 1.0;
        timelocdependent(param, s, longRad);

        if (s.type == C1 || s.type == SolarCircumstance.EventType.C2) sign = -1.0;

        dt = 1.0;
        int i = 0;
        while ((dt > 1.0E-06 || dt < -1.0E-06) && i < 50) {
            sqrt = Math.sqrt(s.nSquare);
            temp = (s.a * s.v2 - s.u * s.b) / sqrt / s.l1a;
            delta_t = sign * s.l1a * Math.sqrt(1 - temp * temp) / sqrt;
            dt = (s.u * s.a + s.v2 * s.b) / s.nSquare - delta_t;
            s.t = s.t - dt;
            timelocdependent(param, s, longRad);
            i++;
        }
    }

    /**
     * Starting guess for the outer contacts: half the chord of the l1a circle along the path,
     * divided by the speed, placed on each side of mid.t. Each contact is then refined on its own.
     */
    private void getc1c4(double[] param, double longRad) {
        double sqrt, temp;
        sqrt = Math.sqrt(mid.nSquare);
        temp = (mid.a * mid.v2 - mid.u * mid.b) / sqrt / mid.l1a;
        temp = mid.l1a * Math.sqrt(1 - temp * temp) / sqrt;
        c1.t = mid.t - temp;
        c4.t = mid.t + temp;
        c1c4iterate(param, c1, longRad);
        c1c4iterate(param, c4, longRad);
    }

    /**
     * Same refinement as c1c4iterate but against l2a. When l2a is negative (total) the sign is
     * flipped again, so that c2 still lands before maximum.
     */
    private void c2c3iterate(double[] param, SolarCircumstance s, double longRad) {
        double sqrt, temp, dt, delta_t;
        double sign = 1.0;
        timelocdependent(param, s, longRad);

        if (s.type == C1 || s.type == SolarCircumstance.EventType.C2) sign = -1.0;
        if (mid.l2a < 0.0) sign = -1.0 * sign;
        dt = 1.0;
        int i = 0;
        while ((dt > 1.0E-6 || dt < -1.0E-6) && i < 50) {
            sqrt = Math.sqrt(s.nSquare);
            temp = (s.a * s.v2 - s.u * s.b) / sqrt / s.l2a;
            delta_t = sign * s.l2a * Math.sqrt(1 - temp * temp) / sqrt;
            dt = (s.u * s.a + s.v2 * s.b) / s.nSquare - delta_t;
            s.t = s.t - dt;
            timelocdependent(param, s, longRad);
            i++;
        }
    }

    /**
     * Starting guess for the inner contacts. For a total eclipse temp is negative because l2a is,
     * so mid.t + temp is the earlier time. For example, temp = -0.05 puts c2 0.05 before maximum.
     */
    private void getc2c3(double[] param, double longRad) {
        double sqrt, temp;
        sqrt = Math.sqrt(mid.nSquare);
        temp = (mid.a * mid.v2 - mid.u * mid.b) / sqrt / mid.l2a;
        temp = mid.l2a * Math.sqrt(1 - temp * temp) / sqrt;
        if (mid.l2a < 0.0) {
            c2.t = mid.t + temp;
            c3.t = mid.t - temp;
        } else {
            c2.t = mid.t - temp;
            c3.t = mid.t + temp;
        }
        c2c3iterate(param, c2, longRad);
        c2c3iterate(param, c3, longRad);
    }

    /**
     * Moves s.t to the moment the Sun's altitude is -0.00524 radians. The target hour angle from
     * acos is given the sign sin_sign, and the gap to s.h is divided by dmu to get a time step.
     * The step is wrapped into (-12, 12) and the circumstance recomputed after each step.
     */
    private void getsunriset(double[] param, SolarCircumstance s, double latRad, double longRad, double sin_sign) {
        double dt = 1.0;
        int i = 0;
        while (dt > 1.0E-5 || dt < -1.0E-5) {
            // At most three steps are taken; the method then returns whether or not the step fell
            // below 1e-5.
            if (++i == 4) return;
            dt = (Math.acos((Math.sin(-0.00524) - Math.sin(latRad) * s.sinD) / Math.cos(latRad) / s.cosD) * sin_sign - s.h) / s.dmu;
            while (dt >= 12.0) {
                dt -= 24.0;
            }
            while (dt <= -12.0) {
                dt += 24.0;
            }
            s.t += dt;
            timelocdependent(param, s, longRad);
        }
    }

    /**
     * sin_sign -1 targets the negative hour angle, the rising side.
     */
    private void getsunrise(double[] param, SolarCircumstance s, double latRad, double longRad) {
        getsunriset(param, s, latRad, longRad, -1.0);
    }

    /**
     * sin_sign +1 targets the positive hour angle, the setting side.
     */
    private void getsunset(double[] param, SolarCircumstance s, double latRad, double longRad) {
        getsunriset(param, s, latRad, longRad, 1.0);
    }

    /**
     * Integer day number with years counted from March, so January and February belong to the
     * previous year. Example: 2000-01-01 gives y = 1999 and m = 10, then cen = 19 and y = 99. The
     * terms are 693960 + 36159 + 306 + 1 + 1721119 = 2451545.
     */
    private int jdate(int year, int month, int day) {
        int cen, y, m;
        if (month > 2) {
            y = year;
            m = month - 3;
        } else {
            y = year - 1;
            m = month + 9;
        }
        cen = y / 100;
        y -= cen * 100;
        return ((int) ((cen * 146097L) / 4L) + ((1461 * y) / 4) + (153 * m + 2) / 5 + day + 1721119);
    }

    private Calendar getTime(double t, double[] param) {
        double hours, wholeHours, minutes;
        // Hours of the day: t is added to entry 1, and entry 4 minus 0.5 is taken as seconds and
        // removed.
        hours = t + param[1] - (param[4] - 0.5) / 3600.0;
        // A single wrap into [0, 24). The date from param[0] moves by the day wrapped over.
        int days = 0;
        // Example: -1.5 becomes 22.5 with days = -1, giving 22:30:00 on the day before the date
        // from entry 0.
        if (hours < 0) { hours = hours + 24.0; days = -1; }
        if (hours >= 24) { hours = hours - 24.0; days = 1; }
        wholeHours = Math.floor(hours);
        minutes = hours * 60.0 - wholeHours * 60.0;
        int hour = (int) (wholeHours);
        int minute = (int) Math.floor(minutes);
        int second = (int) (Math.floor(((minutes - minute) * 60.0)));

        Calendar calendar = Helpers.JD2Calendar(param[0]);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Applied after the time fields are set, so the day shift also crosses month and year
        // ends.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    /**
     * Places a contact time on the date of maximum and compares only the hour fields to cross
     * midnight. Example: maximum at 23:50 and end at 00:40 gives 0 < 23, so the end moves to the
     * next day. A begin at 23:10 with maximum at 00:20 moves to the day before.
     */
    private Calendar getDateTime(Calendar maxDate, double max_t, double t, double[] param, boolean begin) {
        int[] maxHms = getHMS(max_t, param);
        int[] hms = getHMS(t, param);
        Calendar calendar = Calendar.getInstance(this.UTC);
        calendar.set(Calendar.YEAR, maxDate.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, maxDate.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, maxDate.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, hms[0]);
        calendar.set(Calendar.MINUTE, hms[1]);
        calendar.set(Calendar.SECOND, hms[2]);
        if (begin) {
            if (hms[0] > maxHms[0]) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            if (hms[0] < maxHms[0]) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return calendar;
    }

    /**
     * Same conversion as getTime but without tracking the day that was wrapped over.
     */
    private int[] getHMS(double t, double[] param) {
        double hours, wholeHours, minutes;
        hours = t + param[1] - (param[4] - 0.5) / 3600.0;
        if (hours < 0) hours = hours + 24.0;
        if (hours >= 24) hours = hours - 24.0;
        wholeHours = Math.floor(hours);
        minutes = hours * 60.0 - wholeHours * 60.0;
        int hour = (int) (wholeHours);
        int minute = (int) Math.floor(minutes);
        int second = (int) (Math.floor(((minutes - minute) * 60.0)));
        return new int[]{hour, minute, second};
    }

    private double getAlt(SolarCircumstance s) {
        if (s.visibility == SolarCircumstance.Visibility.SUNRISE || s.visibility == SolarCircumstance.Visibility.SUNSET)
            return 0.0;
        // Altitudes between -0.00524 rad and 0 are shown as 0, so Suns counted as visible never
        // show a negative value.
        double degrees = (s.alt < 0.0 && s.alt >= -0.00524) ? 0.0 : s.alt * 180.0 / Math.PI;
        // Rounds half up to whole degrees, e.g. 12.5 becomes 13 and -3.7 becomes -4.
        return Math.floor(degrees + 0.5);
    }

    /**
     * atan2 yields -180..180 degrees, so negative values are moved up, e.g. -90 becomes 270, then
     * rounded to a whole degree.
     */
    private double getAzi(SolarCircumstance s) {
        double degrees = s.azi * 180.0 / Math.PI;
        if (degrees < 0) degrees += 360;
        else if (degrees >= 360) degrees -= 360;
        return Math.floor(degrees + 0.5);
    }

    /**
     * Rounds to three decimals, e.g. 0.12345 becomes 0.123.
     */
    private double getMagnitude(SolarCircumstance s) {
        return Math.floor(s.magnitude * 1000.0 + 0.5) / 1000.0;
    }

    /**
     * Fraction of the Sun's disk covered. It is 0 for non-positive magnitude and 1 from magnitude
     * 1 upward. For an annular case it is the squared size ratio, e.g. 0.9 gives 0.81. Otherwise
     * the overlap of two circles is found from the angles e and d. Results below 1 are rounded to
     * three decimals.
     */
    private double getCoverage(SolarCircumstance s) {
        double coverage = 0.0;
        if (!(s.magnitude <= 0.0)) {
            if (s.magnitude >= 1.0) {
                coverage = 1.0;
            } else {
                if (s.localEventType == SolarEclipse.Type.ANNULAR) {
                    coverage = s.moon_div_sun * s.moon_div_sun;
                } else {
                    double e = Math.acos((s.l1a * s.l1a + s.l2a * s.l2a - 2.0 * s.m * s.m) / (s.l1a * s.l1a - s.l2a * s.l2a));
                    double d = Math.acos((s.l1a * s.l2a + s.m * s.m) / s.m / (s.l1a + s.l2a));
                    coverage = (d + s.moon_div_sun * s.moon_div_sun * (Math.PI - d - e) - s.moon_div_sun * Math.sin(e)) / Math.PI;
                }
                coverage = Math.floor(coverage * 1000.0 + 0.5) / 1000.0;
            }
        }
        return coverage;
    }
}
