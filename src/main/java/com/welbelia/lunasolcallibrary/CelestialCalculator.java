/*
 * Computes sun and moon positions, sunrise, sunset and twilight times, moonrise and moonset, the
 * next new and full moon, moon age and lit fraction, and the sun's declination and equation of
 * time, from a Calendar and observer coordinates. Each public method first turns the calendar into
 * a day count: convertDateToDayNumber, a Julian date (jdate, calc_julian_date) or a modified
 * Julian date (mjd). It then evaluates low-precision series in degrees through the sind, cosd and
 * rev helpers. The moon position methods call calcSunCelestialObjectPosition for the sun's mean
 * anomaly and mean longitude. Results are written into the shared sunPosition, moonPosition and
 * mMoonPhaseCandidates fields, so each call overwrites the previous values of the same kind.
 */
package com.welbelia.lunasolcallibrary;

import android.util.Log;

import com.welbelia.lunasolcallibrary.meeus.MoonPosition;
import com.welbelia.lunasolcallibrary.meeus.SunPosition;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Instances keep mutable result objects between calls, so one calculator serves one caller at a
 * time, and returned positions change on the next call.
 */
public class CelestialCalculator {

    /**
     * Returned by reference from calcSunCelestialObjectPosition and rewritten by it, including the
     * internal calls made by both moon position methods.
     */
    private CelestialObjectPosition sunPosition = new CelestialObjectPosition();
    private CelestialObjectPosition moonPosition = new CelestialObjectPosition();

    private final double pi = Math.PI;

    /**
     * Multiplying radians by RADEG gives degrees, and DEGRAD converts the other way; every
     * d-suffixed trig helper relies on them.
     */
    private final double RADEG = 180.0 / pi;

    private final double DEGRAD = pi / 180.0;

    /**
     * Returns geocentric RA and declination plus local altitude and azimuth, all in degrees. The
     * caller's latitude and longitude only affect the hour angle and the horizontal rotation.
     */
    public CelestialObjectPosition calcSunCelestialObjectPosition(Calendar date, double latitude, double longitude)
    {
        // Includes the time of day, so d is fractional; hour fields are read in the calendar's own
        // zone and treated as UT.
        double d = convertDateToDayNumber(date, false);

        // orbital elements of the sun
        double w = 282.9404 + 4.70935E-5 * d;
        // Eccentricity, mean anomaly wrapped to [0,360), obliquity of the ecliptic and mean
        // longitude, each a linear function of d.
        double e = 0.016709 - 1.151E-9 * d;
        double M = rev(356.047 + 0.9856002585 * d);
        double oblecl = 23.4393 - 3.563E-7 * d;
        double L = rev(w + M);

        // One-step approximation of the eccentric anomaly. RADEG converts the radian-sized term
        // e·sin M to degrees; for example e = 0.0167 and M = 90 give E ≈ 90 + 57.296·0.0167 =
        // 90.957.
        double E = M + RADEG * e * sind(M) * (1.0 + e * cosd(M));
        double x = cosd(E) - e;
        double y = sind(E) * Math.sqrt(1.0 - e * e);
        // r is the sun's distance in orbit units; lon is the true longitude, the orbit angle plus
        // w.
        double r = Math.sqrt(x * x + y * y);
        double lon = rev(atan2d(y, x) + w);

        // equatorial coordinates
        double x1 = r * cosd(lon);
        double y1 = r * sind(lon);
        // The sun's ecliptic latitude is taken as zero, so the z terms are multiplied by 0.0 and
        // only y1 is rotated by the obliquity.
        double ye = y1 * cosd(oblecl) - 0.0 * sind(oblecl);
        double ze = y1 * sind(oblecl) + 0.0 * cosd(oblecl);
        double RA = rev(atan2d(ye, x1));
        // Dividing by r turns ze into the sine of the declination.
        double decl = asind(ze / r);

        // Sidereal time at 0h in hours: mean longitude plus 180 degrees, divided by 15 degrees per
        // hour.
        double gmst0 = rev(L + 180.0) / 15.0;
        double UT = date.get(Calendar.HOUR_OF_DAY) + date.get(Calendar.MINUTE) / 60.0 + date.get(Calendar.SECOND) / 3600.0;
        // Hour angle in degrees: local sidereal time (gmst0 + UT + longitude/15) minus RA in
        // hours, times 15; it is not wrapped because sind and cosd accept any angle.
        double HA = (gmst0 + UT + longitude / 15.0 - RA / 15.0) * 15.0;

        // horizontal coordinates
        double xh = cosd(HA) * cosd(decl);
        double yh = sind(HA) * cosd(decl);
        double zh = sind(decl);
        // Rotates about the east–west axis by the observer's latitude so zhor becomes the sine of
        // altitude.
        double xhor = xh * sind(latitude) - zh * cosd(latitude);
        double zhor = xh * cosd(latitude) + zh * sind(latitude);

        sunPosition.ra = RA;
        sunPosition.decl = decl;
        sunPosition.r = r;
        sunPosition.L = L;
        sunPosition.M = M;
        sunPosition.longitude = lon;
        sunPosition.altitude = asind(zhor);
        // The 180-degree shift and rev put azimuth in [0,360).
        sunPosition.azimuth = rev(atan2d(yh, xhor) + 180.0);
        return sunPosition;
    }

    /**
     * Moon position with topocentric declination, geocentric-to-topocentric RA and local altitude
     * and azimuth. It needs the sun's mean anomaly and longitude and therefore overwrites
     * sunPosition as a side effect.
     */
    public CelestialObjectPosition calcMoonCelestialObjectPosition(Calendar date, double latitude, double longitude)
    {
        double d = convertDateToDayNumber(date, false);

        // orbital elements of the moon
        double ecl = 23.4393 - 3.563E-7 * d;
        // Orbital elements in degrees; a and dist are in the unit that asind(1.0/dist) below
        // treats as the Earth's radius.
        double N = rev(125.1228 - 0.0529538083 * d);
        double w = rev(318.0634 + 0.1643573223 * d);
        double M = rev(115.3654 + 13.0649929509 * d);
        double i = 5.1454;
        double a = 60.2666;
        double e = 0.0549;

        // solve Kepler's equation iteratively
        double E = M + e * RADEG * sind(M) * (1.0549 + cosd(M));
        boolean again = true;
        while (again)
        {
            // Newton step for E − e·RADEG·sin E = M in degrees; the loop ends once a step changes
            // E by no more than 5e-5 degrees.
            double E1 = E - (E - e * RADEG * sind(E) - M) / (1.0 - e * cosd(E));
            again = Math.abs(E1 - E) > 5e-5;
            E = E1;
        }

        double x = a * (cosd(E) - e);
        double y = a * Math.sqrt(1.0 - e * e) * sind(E);
        double r = Math.sqrt(x * x + y * y);
        // v is the true anomaly in [0,360).
        double v = rev(atan2d(y, x));

        // Rotates the orbit-plane point into ecliptic coordinates using the node N, the argument w
        // and the inclination i.
        double xeclip = r * (cosd(N) * cosd(v + w) - sind(N) * sind(v + w) * cosd(i));
        double yeclip = r * (sind(N) * cosd(v + w) + cosd(N) * sind(v + w) * cosd(i));
        double zeclip = r * sind(v + w) * sind(i);

        // Only M and L of the sun are used; latitude and longitude are passed through but do not
        // change them.
        CelestialObjectPosition sun = calcSunCelestialObjectPosition(date, latitude, longitude);
        double Ms = sun.M;
        double Ls = sun.L;
        // Moon mean longitude, mean elongation D from the sun, and argument of latitude F, the
        // arguments of the perturbation series.
        double Lm = rev(w + N + M);
        double D = rev(Lm - Ls);
        double F = Lm - N;

        // perturbations in longitude, latitude and distance
        double dlon = -1.274 * sind(M - 2 * D)
                + 0.658 * sind(2 * D)
                - 0.186 * sind(Ms)
                - 0.059 * sind(2 * M - 2 * D)
                - 0.057 * sind(M - 2 * D + Ms)
                + 0.053 * sind(M + 2 * D)
                + 0.046 * sind(2 * D - Ms)
                + 0.041 * sind(M - Ms)
                - 0.035 * sind(D)
                - 0.031 * sind(M + Ms)
                - 0.015 * sind(2 * F - 2 * D)
                + 0.011 * sind(M - 4 * D);
        double dlat = -0.173 * sind(F - 2 * D)
                - 0.055 * sind(M - F - 2 * D)
                - 0.046 * sind(M + F - 2 * D)
                + 0.033 * sind(F + 2 * D)
                + 0.017 * sind(2 * M + F);
        // Distance correction, added to dist in the same units.
        double ddist = -0.58 * cosd(M - 2 * D) - 0.46 * cosd(2 * D);

        double lon = rev(atan2d(yeclip, xeclip));
        // Since yeclip = ρ·sin(lon) with ρ the horizontal radius, this equals atan(z/ρ) when
        // sin(lon) > 0 and differs by 180 degrees otherwise; the next two lines fold that case
        // back into [−90, 90].
        double lat = atan2d(sind(lon) * zeclip, yeclip);
        if (lat > 90.0) lat -= 180.0;
        if (lat < -90.0) lat += 180.0;
        // zeclip = dist·sin(lat), so dividing recovers the distance from the folded latitude.
        double dist = zeclip / sind(lat);

        // The perturbations are applied after the unperturbed longitude, latitude and distance are
        // fixed, so those three stay geometric.
        lon += dlon;
        lat += dlat;
        dist += ddist;

        // equatorial coordinates
        double xh = cosd(lon) * cosd(lat);
        double yh = sind(lon) * cosd(lat);
        double zh = sind(lat);
        // lon and lat describe a unit vector, so rotating by the obliquity gives ze directly as
        // sine of the declination.
        double ye = yh * cosd(ecl) - zh * sind(ecl);
        double ze = yh * sind(ecl) + zh * cosd(ecl);
        double RA = rev(atan2d(ye, xh));
        double decl = asind(ze);

        // topocentric correction
        double gclat = latitude - 0.1924 * sind(2.0 * latitude);
        double rho = 0.99833 + 0.00167 * cosd(2.0 * latitude);
        double gmst0 = rev(Ls + 180.0) / 15.0;
        double UT = date.get(Calendar.HOUR_OF_DAY) + date.get(Calendar.MINUTE) / 60.0 + date.get(Calendar.SECOND) / 3600.0;
        // Hour angle wrapped to [0,360), derived from the geocentric RA.
        double HA = rev((gmst0 + UT + longitude / 15.0) * 15.0 - RA);
        // Auxiliary angle used only by the topocentric declination formula.
        double g = atand(tand(gclat) / cosd(HA));
        // parallax scaled by the distance to the earth's centre
        double mpar = asind(1.0 / dist) * rho;
        double topRA = RA - cosd(gclat) * mpar * sind(HA) / cosd(decl);
        double topDecl = decl - mpar * sind(gclat) * sind(g - decl) / sind(g);
        // When the expression is NaN, the geocentric declination is kept; gclat = 0 makes g = 0,
        // so the quotient is 0/0.
        if (!Double.isNaN(topDecl))
        {
            decl = topDecl;
        }

        // horizontal coordinates
        double xt = cosd(HA) * cosd(decl);
        double yt = sind(HA) * cosd(decl);
        double zt = sind(decl);
        double xhor = xt * sind(latitude) - zt * cosd(latitude);
        double zhor = xt * cosd(latitude) + zt * sind(latitude);

        moonPosition.decl = decl;
        moonPosition.L = Lm;
        moonPosition.M = M;
        moonPosition.ra = topRA;
        moonPosition.r = dist;
        moonPosition.altitude = asind(zhor);
        moonPosition.azimuth = rev(atan2d(yt, xhor) + 180.0);
        return moonPosition;
    }

    /**
     * Day count since the library's epoch, from integer calendar arithmetic. With dateOnly the
     * time of day is dropped, giving midnight of the calendar date.
     */
    private double convertDateToDayNumber(Calendar date, boolean dateOnly)
    {
        double ut;
        if (dateOnly)
        {
            ut = 0.0;
        }
        else
        {
            ut = date.get(Calendar.HOUR_OF_DAY) + date.get(Calendar.MINUTE) / 60.0 + date.get(Calendar.SECOND) / 3600.0;
        }
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        // days since 2000 Jan 0.0 UT
        double d = 367 * year - 7 * (year + (month + 9) / 12) / 4 + 275 * month / 9 + day - 730530;
        return d + ut / 24.0;
    }

    /**
     * Returns two UTC calendars: index 0 is the next new moon after date, index 1 the next full
     * moon. The flags are set in place by each search. A second search starting 29 days later
     * fills only the entries the first left unset. If that search also misses, resultMillis holds
     * 0 and the entry is set to millisecond 0.
     */
    public Calendar[] calcNextFullNewMoonDates(Calendar date) {
        // Index 0 tracks the new moon, index 1 the full moon; findNextNewFullMoonDates flips them
        // in place.
        boolean[] foundDateMoonDates = {false, false};

        // Julian date of 0h on the calendar date; the time of day is ignored here but is compared
        // in the search through the calendar itself.
        double julianDate = jdate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));

        Calendar[] moonDates = new Calendar[2];
        moonDates[0] = Calendar.getInstance(utcTimeZone);
        moonDates[1] = Calendar.getInstance(utcTimeZone);

        long[] resultMillis = findNextNewFullMoonDates(date, julianDate, foundDateMoonDates);
        // The results of the first search are captured before the retry, because the retry mutates
        // the same flag array.
        boolean newMoonFound = foundDateMoonDates[0];
        boolean fullMoonFound = foundDateMoonDates[1];
        if (newMoonFound) {
            moonDates[0].setTimeInMillis(resultMillis[0]);
        }
        if (fullMoonFound) {
            moonDates[1].setTimeInMillis(resultMillis[1]);
        }
        if (foundDateMoonDates[0] == false || foundDateMoonDates[1] == false) {
            // A start 29 days later, just short of one mean lunation, moves phasehunt into the
            // next lunation so a phase that had already passed can be found.
            resultMillis = findNextNewFullMoonDates(date, julianDate + 29.0, foundDateMoonDates);
            if (newMoonFound == false) {
                moonDates[0].setTimeInMillis(resultMillis[0]);
            }
            if (fullMoonFound == false) {
                moonDates[1].setTimeInMillis(resultMillis[1]);
            }
        }

        return moonDates;
    }

    /**
     * Wraps any angle into [0,360); for example −30 becomes −30 + 360 = 330.
     */
    private double rev (double angle)
    {
        return angle - Math.floor(angle / 360.0) * 360.0;
    }
    private double sind (double degree)
    {
        return Math.sin(degree * DEGRAD);
    }
    private double cosd (double degree)
    {
        return Math.cos(degree * DEGRAD);
    }
    private double tand (double degree)
    {
        return Math.tan(degree* DEGRAD);
    }
    private double asind (double value)
    {
        return Math.asin(value) * RADEG;
    }
    private double acosd (double value)
    {
        return Math.acos(value) * RADEG;
    }
    private double atand (double value)
    {
        return Math.atan(value) * RADEG;
    }
    private double atan2d (double valueY, double valueX)
    {
        return Math.atan2(valueY, valueX) * RADEG;
    }
    /**
     * Same wrap as rev, used by the moon age calculation.
     */
    private double fixangle(double angle)
    {
        return angle - Math.floor(angle / 360.0) * 360.0;
    }

    /**
     * Julian date at 0h for a Gregorian date. January and February count as months 13 and 14 of
     * the previous year. Example 2000-01-01: jy = 1999, jm = 13, a = 19, b = −13, giving 2452653 +
     * 428 + 1 − 13 − 1524.5 = 2451544.5.
     */
    private double jdate (int year, int month, int day)
    {
        int jy, jm;

        if (month <= 2)
        {
            jy = year - 1;
            jm = month + 12;
        }
        else
        {
            jy = year;
            jm = month;
        }

        // jy / 100 is integer division, so the floor does not change the value.
        double a = Math.floor(jy / 100);
        double b = 2.0 - a + Math.floor(a / 4.0);

        double jdate1 = Math.floor((jy + 4716) * 365.25);
        jdate1 += Math.floor((jm + 1) * 30.6001);
        jdate1 += day;
        jdate1 = jdate1 + b - 1524.5;

        return jdate1;
    }

    /**
     * Julian date of the lunation k shifted by phase (0 new, 0.25, 0.5 full, 0.75). The periodic
     * corrections are added only for those four phases; any other phase returns the mean time.
     */
    private double truephase( double k, double phase)
    {
        double t2,t3,pt,M,Mpr,F2;

        k += phase;
        // 1236.85 lunations of synmonth days span about 36525 days, so t is in Julian centuries.
        double t =  k / 1236.85 ;
        t2 = t * t;
        t3 = t2 * t;
        pt = 2415020.75933 + synmonth * k
                + 0.0001178 * t2
                - 0.000000155 * t3
                + 0.00033 * sind(166.56 + 132.87 * t - 0.009173 * t2);

        // Three angle arguments in degrees, each linear in k with small t terms, feeding the
        // periodic correction sums.
        M = 359.2242 + 29.10535608 * k - 0.0000333 * t2 - 0.00000347 * t3;
        Mpr= 306.0253 + 385.81691806 * k + 0.0107306 * t2 + 0.00001236 * t3;
        F2 = 21.2964 + 390.67050646 * k - 0.0016528 * t2 - 0.00000239 * t3;

        if(( phase < 0.01) || ( Math.abs(phase - 0.5) < 0.01))
        {
            pt += ((0.1734 - 0.000393 * t) * sind(M)
                    + 0.0021 * sind(2 * M)
                    - 0.4068 * sind(Mpr)
                    + 0.0161 * sind(2 * Mpr)
                    - 0.0004 * sind(3 * Mpr)
                    + 0.0104 * sind(2 * F2)
                    - 0.0051 * sind(M + Mpr)
                    - 0.0074 * sind(M - Mpr)
                    + 0.0004 * sind(2 * F2 + M)
                    - 0.0004 * sind(2 * F2 - M)
                    - 0.0006 * sind(2 * F2 + Mpr)
                    + 0.0010 * sind(2 * F2 - Mpr)
                    + 0.0005 * sind(M + 2 * Mpr));
        }
        else if( (Math.abs(phase - 0.25) < 0.01 ||  Math.abs(phase - 0.75) < 0.01))
        {
            pt += (( 0.1721 - 0.0004 * t) * sind(M)
                    + 0.0021 * sind(2 * M)
                    - 0.6280 * sind(Mpr)
                    + 0.0089 * sind(2 * Mpr)
                    - 0.0004 * sind(3 * Mpr)
                    + 0.0079 * sind(2 * F2)
                    - 0.0119 * sind(M + Mpr)
                    - 0.0047 * sind(M - Mpr)
                    + 0.0003 * sind(2 * F2 + M)
                    - 0.0004 * sind(2 * F2 - M)
                    - 0.0006 * sind(2 * F2 + Mpr)
                    + 0.0021 * sind(2 * F2 - Mpr)
                    + 0.0003 * sind(M + 2 * Mpr)
                    + 0.0004 * sind(M - 2 * Mpr)
                    - 0.0003 * sind(2 * M + Mpr));
            // The first and last quarter get opposite signs for the same extra correction.
            if(phase < 0.5)
                pt+= 0.0028 - 0.0004 * cosd(M) + 0.0003 * cosd(Mpr);
            else
                pt+= -0.0028 + 0.0004 * cosd(M) - 0.0003 * cosd(Mpr);
        }
        return(pt);
    }

    /**
     * Mean time of lunation k; date only sets the century count t for the small polynomial and
     * sine terms.
     */
    private  double meanphase( double date, double k)
    {
        double t2, t3;

        double t = (date - 2415020.0) / 36525.0;
        t2 = t * t;
        t3 = t2 * t;
        
        return (2415020.75933 + synmonth * k
                + 0.0001178 * t2
                - 0.000000155 * t3
                + 0.00033 * sind(166.56 + 132.87 * t - 0.009173 * t2));
    }

    /**
     * Fills phases with the new moon of the lunation bracketing sdate, the full moon after it, and
     * the following new moon, all as Julian dates. It starts 45 days early and walks forward one
     * lunation at a time.
     */
    private void phasehunt( double sdate, double[] phases)
    {
        Calendar cal = Calendar.getInstance(utcTimeZone);
        double adate, k1, k2 = 0.0, nt1, nt2;

        adate = sdate - 45;
        jyear(adate, cal);

        double year = cal.get(Calendar.YEAR);
        double month = cal.get(Calendar.MONTH);
        // Estimated lunation index from year and zero-based month; for 2024 January it is
        // floor(124 · 12.3685) = 1533.
        k1 = Math.floor((year + month * (1.0 / 12.0) - 1900) * 12.3685);

        adate = nt1 = meanphase(adate,k1);
        boolean searching = true;
        while (searching != false)
        {
            adate += synmonth;
            k2 = k1 + 1;
            nt2 = meanphase(adate,k2);

            // The search stops when sdate lies between two consecutive mean new moons; the mean
            // times may differ slightly from the corrected ones in phases.
            if (nt1 <= sdate && nt2 > sdate)
            {
                searching = false;
            }
            else
            {
                nt1 = nt2;
                k1 = k2;
            }
        }
        phases[0] = truephase(k1, 0.0);
        phases[1] = truephase(k1, 0.5);
        phases[2] = truephase(k2, 0.0);
    }
    
    /**
     * Reused scratch calendars, recreated and filled on every findNextNewFullMoonDates call.
     */
    private Calendar[] mMoonPhaseCandidates = new Calendar[3];
    
    /**
     * Converts the three phasehunt times into UTC calendars and picks the first ones after
     * instant. A flag is set only when a later date is found, and an entry left unfound stays 0 in
     * millis.
     */
    private long[] findNextNewFullMoonDates(Calendar instant, double julianDate, boolean[] foundDateMoonDates) {
        double[] resultDate = new double[3];
        // Adding 0.5 searches from noon of the 0h Julian date.
        phasehunt(julianDate + 0.5, resultDate);

        for (int i = 0; i < 3; i++) {
            mMoonPhaseCandidates[i] = Calendar.getInstance(utcTimeZone);
            jyear(resultDate[i], mMoonPhaseCandidates[i]);
            jhms(resultDate[i], mMoonPhaseCandidates[i]);
        }

        long[] millis = new long[2];
        // The new moon takes candidate 0 if it is still ahead, otherwise candidate 2. The full
        // moon has only candidate 1, so a full moon already passed leaves its flag false for the
        // caller's retry.
        if (foundDateMoonDates[0] == false && instant.compareTo(mMoonPhaseCandidates[0]) < 0) {
            millis[0] = mMoonPhaseCandidates[0].getTimeInMillis();
            foundDateMoonDates[0] = true;
        } else if (foundDateMoonDates[0] == false && instant.compareTo(mMoonPhaseCandidates[2]) < 0) {
            millis[0] = mMoonPhaseCandidates[2].getTimeInMillis();
            foundDateMoonDates[0] = true;
        }
        if (foundDateMoonDates[1] == false && instant.compareTo(mMoonPhaseCandidates[1]) < 0) {
            millis[1] = mMoonPhaseCandidates[1].getTimeInMillis();
            foundDateMoonDates[1] = true;
        }

        return millis;
    }

    /**
     * Sidereal angle in degrees, linear in the day count and wrapped by rev.
     */
    private double GMST0(double days)
    {
        return rev(days * 0.985647352 + 818.9874);
    }

    /**
     * Wraps into [−180,180); for example 190 becomes 190 − 360 = −170.
     */
    private double rev180(double x) {
        return ( x - 360 * Math.floor(x/360 + 0.5 ));
    }

    /**
     * Twilight and golden hour reuse the sunrise routine with a target altitude: −18, −12 and −6
     * degrees for the twilights, +6 for the golden hour, with no limb correction.
     */
    public CelestialObjectRiseSet calcAstronomicalTwilight(Calendar date, double latitude, double longitude)
    {
        return this.doCalcSunRiseSet(date, latitude, longitude, -18.0, 0);
    }

    public CelestialObjectRiseSet calcNauticalTwilight(Calendar date, double latitude, double longitude)
    {
        return this.doCalcSunRiseSet(date, latitude, longitude, -12.0, 0);
    }

    public CelestialObjectRiseSet calcCivilTwilight(Calendar date, double latitude, double longitude)
    {
        return this.doCalcSunRiseSet(date, latitude, longitude, -6.0, 0);
    }

    public CelestialObjectRiseSet calcGoldenHour(Calendar date, double latitude, double longitude)
    {
        return this.doCalcSunRiseSet(date, latitude, longitude, 6.0, 0);
    }

    /**
     * −35 arcminutes is −0.5833 degrees; refraction flag 1 also subtracts the sun's apparent
     * radius 0.2666/r, giving about −0.85 degrees at r = 1.
     */
    public CelestialObjectRiseSet calcSunRiseSet(Calendar date, double latitude, double longitude)
    {
        return this.doCalcSunRiseSet(date, latitude, longitude, -35.0/60.0, 1);
    }

    /**
     * Writes the label, the year, zero-based month and day fields, and the rise and set hours to
     * the Android log under tag CALC.
     */
    private void dump(Calendar date, CelestialObjectRiseSet coro, String name)
    {
        Log.i("CALC", name);
        Log.i("CALC", "date: " + date.get(Calendar.YEAR) + date.get(Calendar.MONTH) + date.get(Calendar.DAY_OF_MONTH));
        Log.i("CALC", "sunrise: " + coro.rise);
        Log.i("CALC", "sunset: " + coro.set);
    }

    /**
     * Finds when the sun's centre, or its upper limb when refraction > 0, crosses the altitude
     * height. It returns transit, rise and set in hours relative to the 12.0 reference, plus r and
     * a day type.
     */
    private CelestialObjectRiseSet doCalcSunRiseSet(Calendar date, double latitude, double longitude, double height, int refraction)
    {
        // Day number at local noon; at longitude 90 east it is the date's midnight plus 0.5 −
        // 0.25, i.e. six hours in.
        double d = convertDateToDayNumber(date, true) + 0.5 - longitude / 360.0;

        double sidtime = rev(GMST0(d) + 180.0 + longitude);

        double M = rev ( 356.047 + 0.9856002585 * d );
        double w = 282.9404 + 4.70935E-5 * d;
        double e = 0.016709 - 1.151E-9 * d;

        double E = M + RADEG * e * sind(M) * ( 1.0 + e * cosd(M) );

        double x = cosd(E) - e;
        double y = Math.sqrt(1.0 - e*e) * sind(E);
        double r = Math.sqrt(x*x + y*y);
        double v = atan2d( y, x );

        // One subtraction suffices because w stays near 283 and atan2d keeps v within ±180.
        double lon = w + v;
        if( lon >= 360.0 )
        {
            lon -= 360.0;
        }

        double x1 = r * cosd(lon);
        double y1 = r * sind(lon);

        double obl = 23.4393 - 3.563E-7 * d;
        double x2 = x1;
        double y2 = y1 * cosd(obl) - 0.0  * sind(obl);
        double z2 = y1 * sind(obl) + 0.0  * cosd(obl);
        double RA = atan2d( y2, x2 );
        // atan2d of z2 against its horizontal distance gives the declination without dividing by
        // r.
        double decl = atan2d( z2, Math.sqrt(x2*x2 + y2*y2) );

        // with refraction the upper limb of the sun's disc is used
        double cost = (sind(refraction > 0 ? height - 0.2666 / r : height) - sind(latitude) * sind(decl)) / (cosd(latitude) * cosd(decl));

        int rtype = 0;

        double t = 12.0;

        // cost ≥ 1 means the target altitude is not reached, so rise and set collapse onto
        // transit. cost ≤ −1 means the sun stays above it, and they sit 12 hours either side.
        if(cost >= 1.0)
        {
            rtype = -1;
            t = 0.0;
        }
        else if(cost <= -1.0)
        {
            rtype = 1;
            t = 12.0;
        }
        else
        {
            t = (acosd(cost) / 15.0);
        }

        // Transit is 12 minus the sun's hour angle, wrapped to ±180 and converted at 15 degrees
        // per hour; sidtime − RA = 15 gives 11.0.
        double midday = 12.0 - rev180(sidtime - RA) / 15.0;

        CelestialObjectRiseSet coro = new CelestialObjectRiseSet();
        coro.rise = midday - t;
        coro.set = midday + t;
        coro.transit = midday;
        coro.distance = r;
        switch (rtype)
        {
            case -1:
                coro.type = CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon;
                break;
            case 0:
                coro.type = CelestialObjectRiseSet.RiseSetType.Normal;
                break;
            case 1:
                coro.type = CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon;
                break;
        }
        return coro;
    }


    /**
     * Fractional part in [0,1); frac(−0.25) = 0.75.
     */
    private double frac(double x) {
        x -= Math.floor(x);
        x = x >= 0.0 ? x : x + 1.0;
        return x;
    }

    /**
     * Truncates toward zero, unlike Math.floor for negative values.
     */
    private int ipart(double x) {
        return x > 0.0 ? (int) Math.floor(x) : (int) Math.ceil(x);
    }

    /**
     * Wraps into [0,360) using truncation; −370 gives −0.0278·360 = −10, then 350.
     */
    private double range(double v)
    {
        double x = v / 360.0;
        x = (x - ipart(x)) * 360.0;
        return x < 0 ? x + 360.0 : x;
    }

    /**
     * Local mean sidereal time in hours from a modified Julian date. Longitude is added after
     * wrapping, so the result can leave [0,24); callers use it only inside a cosine.
     */
    private double lmst(double mjd, double lon_deg)
    {
        double mjdt = mjd - 51544.5;
        double t = mjdt / 36525;
        double gmst = 280.46061837 + 360.98564736629 * mjdt + 0.000387933 * t*t - t*t*t / 38710000;
        gmst = range(gmst) / 15.0;
        return  gmst + lon_deg / 15.0;
    }

    /**
     * Low-precision moon position for t in Julian centuries; returns declination in degrees and RA
     * in hours. M, F, D and A are angles in radians, while MP stays in revolutions as the base
     * longitude.
     */
    private double[] minimoon(double t)
    {
        double MP = frac (1336.855225 * t + 0.606433);
        double M  = frac (99.997361 * t + 0.993133) * p2;
        double F  = frac (1342.227825 * t + 0.259086) * p2;
        double D  = frac (1236.853086 * t + 0.827361) * p2;
        double A  = frac (1325.55241 * t + 0.374897) * p2;

        // perturbations in longitude (arc seconds)
        double dL = 22640 * Math.sin (A)
            - 4586 * Math.sin (A - 2 * D)
            + 2370 * Math.sin (2 * D)
            + 769 * Math.sin (2 * A)
            - 668 * Math.sin (M)
            - 412 * Math.sin (2 * F)
            - 212 * Math.sin (2 * A - 2 * D)
            - 206 * Math.sin (A + M - 2 * D)
            + 192 * Math.sin (A + 2 * D)
            - 165 * Math.sin (M - 2 * D)
            - 125 * Math.sin (D)
            - 110 * Math.sin (A + M)
            + 148 * Math.sin (A - M)
            - 55 * Math.sin (2 * F - 2 * D);

        // dL is in arcseconds; arc converts arcseconds to radians here, while the division by
        // 1296000 (360·3600) below converts them to revolutions.
        double S = F + (dL + 412 * Math.sin (2 * F) + 541 * Math.sin (M)) / arc;
        double h = F - 2 * D;
        double N = -526 * Math.sin (h)
            + 44 * Math.sin (A + h)
            - 31 * Math.sin (-A + h)
            - 23 * Math.sin (M + h)
            + 11 * Math.sin (-M + h)
            - 25 * Math.sin (-2 * A + F)
            + 21 * Math.sin (-A + F);

        double lMoon = p2 * frac (MP + dL / 1296000.0);
        double bMoon = (18520.0 * Math.sin (S) + N) / arc;

        double cb = Math.cos (bMoon);
        double x = cb * Math.cos (lMoon);
        double v = cb * Math.sin (lMoon);
        double w = Math.sin (bMoon);
        // Fixed rotation by coseps and sineps about the x axis turns ecliptic into equatorial
        // components.
        double y = coseps * v - sineps * w;
        double z = sineps * v + coseps * w;
        double rho = Math.sqrt (1.0 - z * z);

        double[] r = {0.0, 0.0};

        // rho is cos of the declination, so atan(z/rho) is the declination; 360/p2 converts it to
        // degrees.
        r [0] = (360.0 / p2) * Math.atan(z / rho);
        // Half-angle form: tan(RA/2) = y/(x + rho); 48/p2 doubles the angle and converts radians
        // to hours, and negatives get 24 added.
        r [1] = (48.0 / p2) * Math.atan(y / (x + rho));
        if (r [1] < 0) {
            r [1] += 24;
        }
        return r;
    }

    /**
     * Sine of the moon's altitude hour hours after jd0, a modified Julian date. ue is the
     * longitude, and cosphi and sinphi come from the latitude.
     */
    private double sin_alt(double jd0, double hour, double ue, double cosphi, double sinphi)
    {
        double jd = jd0 + hour / 24;
        double t = (jd - 51544.5) / 36525;
        double[] eq_hor = minimoon(t);
        double decl = eq_hor [0];
        double ra = eq_hor [1];
        double tau = 15 * (lmst(jd, ue) - ra);
        return sinphi * Math.sin(decl * rads) + cosphi * Math.cos (decl * rads) * Math.cos (tau * rads);
    }

    /**
     * Fits a parabola through values at x = −1, 0, +1 and returns root count in [−1,1], both
     * roots, the extremum xe and its value ye. Example (−1, 0.5, 0): a = −1, b = 0.5, xe = 0.25,
     * ye = 0.5625, roots −0.5 and 1.0, nz = 2.
     */
    private double[] quad(double ym, double y0, double yp)
    {
        double a = 0.5 * (ym + yp) - y0;
        double b = 0.5 * (yp - ym);
        double c = y0;
        double xe = -b / (2 * a);
        double ye = (a * xe + b) * xe + c;
        double dis = b * b - 4 * a * c;
        double nz = 0;
        double z1 = 0;
        double z2 = 0;
        if (dis > 0)
        {
            double dx = 0.5 * Math.sqrt(dis) / Math.abs(a);
            z1 = xe - dx;
            z2 = xe + dx;
            if (Math.abs(z1) <= 1.0) nz += 1;
            if (Math.abs(z2) <= 1.0) nz += 1;
            // With only the upper root in range, it is moved into z1 so a caller reading z1 for
            // one crossing gets it.
            if (z1 < -1.0) z1 = z2;
        }
        return new double[]{nz, z1, z2, xe, ye};
    }

    /**
     * Scans 24 hours from local midnight in two-hour windows centred on odd hours, fitting a
     * parabola to altitude minus the threshold. Times are hours after local midnight, and the loop
     * ends early once both events are found.
     */
    private CelestialObjectRiseSet find_moonrise_set(double mjd, double timezone, double lat, double lon)
    {
        int j;
        int rise = 0;
        int sets = 0;
        boolean above = false;
        double risetime = 0;
        double settime = 0;

        // altitude of the moon's centre at rise and set: 8 arc minutes
        double sinh0 = Math.sin(rads * 8.0 / 60.0);

        double phi  = rads * lat;
        double cosphi= Math.cos(phi);
        double sinphi= Math.sin(phi);

        // timezone is in hours ahead of UT; subtracting it moves the start to the UT instant of
        // local midnight.
        mjd -= timezone / 24.0;

        double sino1 = sin_alt(mjd, 0, lon, cosphi, sinphi) - sinh0;
        if (sino1 > 0) {above = true;}
        else above = false;
        for (j = 1; j < 25 && ((0 == sets) || (0 == rise)); j += 2)
        {
            double sino2 = sin_alt(mjd, j, lon, cosphi, sinphi) - sinh0; 
            double sino3 = sin_alt(mjd, j+1.0, lon, cosphi, sinphi) - sinh0;
            double[] qq = quad(sino1, sino2, sino3);
            double nz = qq[0];
            double z1 = qq[1];
            double z2 = qq[2];
            double ye = qq[4];

            if (nz == 1) {
                // A single crossing is a rise if the window starts below the threshold, otherwise
                // a set; the time is the window centre j plus the root.
                if (sino1 < 0) { rise = 1; risetime = j + z1; }
                else { sets = 1; settime = j + z1; }
            }

            // Two crossings within one two-hour window record both times and set both flags. The
            // order comes from whether the parabola's extremum is below or above the horizon.
            if (nz == 2) {
                rise = 1; sets = 1;
                if (ye < 0) {
                    risetime = j + z2;
                    settime = j + z1;
                }
                else {
                    risetime = j + z1;
                    settime = j + z2;
                }
            }

            sino1 = sino3;
        }

        CelestialObjectRiseSet result = new CelestialObjectRiseSet();
        // With only one event found, the missing one is flagged by RiseInvalid or SetInvalid and
        // its field keeps its default.
        if (rise == 1 || sets == 1)
        {
            result.type = CelestialObjectRiseSet.RiseSetType.Normal;
            if (rise == 1) {
                result.rise = risetime;
            }
            else {
                result.type = CelestialObjectRiseSet.RiseSetType.RiseInvalid;
            }
            if (sets == 1) {
                result.set = settime;
            }
            else {
                result.type = CelestialObjectRiseSet.RiseSetType.SetInvalid;
            }
        }
        else
        {
            // No crossing in 24 hours: the altitude sign at midnight decides which all-day type
            // applies.
            if (above) {
                result.type = CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon;
            }
            else {
                result.type = CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon;
            }
        }

        return result;
    }

    /**
     * Modified Julian date at 0h; dates up to 1582-10-04 use the Julian calendar branch. Example
     * 2000-01-01: b = 4 − 19 + 499 = 484, giving 729635 − 679004 + 484 + 428 + 1 = 51544.
     */
    private double mjd (int day, int month, int year)
    {
        if (month <= 2) {
            month += 12;
            year--;
        }

        double b;
        // Julian calendar before the Gregorian reform of 1582
        if (10000.0 * year + 100.0 * month + day <= 15821004.1) {
            b = -2.0 + Math.floor((year + 4716) / 4.0) - 1179.0;
        }
        else {
            b = Math.floor(year / 400.0) - Math.floor(year / 100.0) + Math.floor(year / 4.0);
        }

        return 365.0 * year - 679004.0 + b + Math.floor(30.6001 * (month + 1)) + day;
    }
 
    /**
     * The timezone offset in hours is removed from both fields whatever the resulting type.
     */
    public CelestialObjectRiseSet calcMoonRiseSet(Calendar date, double timezone, double latitude, double longitude)
    {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        double t = mjd(day, month, year);

        CelestialObjectRiseSet result = find_moonrise_set(t, timezone, latitude, longitude);
        result.rise = result.rise - timezone;
        result.set = result.set - timezone;

        return result;
    }

    /**
     * Returns the sun's declination in degrees and the equation of time in minutes. timezone is in
     * hours ahead of UT, so timezone 2 subtracts 120 minutes.
     */
    public CelestialSunDetails calcSunDetails(Calendar date, double timezone, double latitude)
    {
        CelestialSunDetails sunDetails = new CelestialSunDetails();

        int hours = date.get(Calendar.HOUR_OF_DAY);
        int minutes = date.get(Calendar.MINUTE);
        int seconds = date.get(Calendar.SECOND);
        double tzMinutes = -60.0 * timezone;
        // Offsets of 23 hours or more west are wrapped a day back, so −23.5 hours becomes −30
        // minutes.
        if (tzMinutes >= 1380.0) tzMinutes -= 1440.0;
        double UT = hours + (minutes + tzMinutes) / 60.0 + seconds / 3600.0;

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);

        // Two-digit style years below 1900 are read as offsets from 1900.
        if (year<1900) year += 1900;

        if (month<=2) {
            year--;
            month+=12;
        }

        double A = Math.floor(year / 400.0) - Math.floor(year / 100.0) + Math.floor(year / 4.0);
        // Same Gregorian modified Julian date formula as mjd without the Julian-calendar branch; B
        // + day is the date's value.
        double B = 365.0 * year - 679004.0 + A + Math.floor(30.6001 * (month + 1));

        // Julian centuries since J2000.0
        double t = (B + day + UT / 24.0 + 2400000.5 - 2451545.0) / 36525.0;

        // Java % keeps the sign of the dividend, so −10 % 360 stays −10 and the next line lifts it
        // to 350.
        double meanLong = ( 280.46645 + 36000.76983 *t + 0.0003032 *t*t ) % 360;
        if ( meanLong < 0) meanLong += 360;

        // Linear longitude term that the code also reduces to moonLong for the nutation sum.
        double L0 = 218.3165 + 481267.8813 *t;

        double epsilon0 = 23.43929111111111 - (46.815 * t + 0.00059 * t*t - 0.001813 * t*t*t) / 3600;
        double omega = 125.04452 - 1934.136261 * t + 0.0020708 * t*t + t*t*t / 450000.0;
        // Terms in arcseconds divided by 3600 adjust the mean obliquity in degrees.
        double epsilon = epsilon0 + (9.20 * Math.cos(omega * DEGRAD)
             + 0.57 * Math.cos(2 * meanLong * DEGRAD)
             + 0.10 * Math.cos(2 * L0 * DEGRAD)
             - 0.09 * Math.cos(2 * omega * DEGRAD)) / 3600;

        double M = (357.5291 + 35999.0503 * t - 0.0001559 * t*t - 0.00000048 * t*t*t) % 360;
        if (M < 0) M += 360;
        // Equation of centre in degrees, added to the mean longitude for the true longitude.
        double C = (1.9146 - 0.004817 * t - 0.000014 * t*t) * Math.sin(M * DEGRAD)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * M * DEGRAD)
                + 0.00029 * Math.sin(3 * M * DEGRAD);
        double trueLong = meanLong + C;

        double omega2 = (125.04 - 1934.136 * t) * DEGRAD;
        double epsilonApp = epsilon + 0.00256 * Math.cos(omega2);
        double lambda = (trueLong - 0.00569 - 0.00478 * Math.sin(omega2)) * DEGRAD;

        // Apparent RA from lambda and epsilonApp, shifted into [0,360).
        double alpha = Math.atan2(Math.cos(epsilonApp * DEGRAD) * Math.sin(lambda), Math.cos(lambda)) / DEGRAD;
        if (alpha < 0) alpha += 360;
        sunDetails.decl = Math.asin(Math.sin(epsilon * DEGRAD) * Math.sin(lambda)) / DEGRAD;

        double moonLong = L0 % 360;
        if (moonLong < 0) moonLong += 360;
        // Longitude correction in arcseconds converted to degrees, projected through cos(epsilon)
        // below.
        double deltaPsi = (-17.2 * Math.sin(omega * DEGRAD)
                - 1.32 * Math.sin(2 * meanLong * DEGRAD)
                - 0.23 * Math.sin(2 * moonLong * DEGRAD)
                + 0.21 * Math.sin(2 * omega * DEGRAD)) / 3600;

        double E = meanLong - 0.0057183 - alpha + deltaPsi * Math.cos(epsilon * DEGRAD);
        // Values above 5 degrees are treated as a 360-degree wrap between meanLong and alpha, and
        // one degree is four minutes of time; E = 359 gives −1 degree, so −4 minutes.
        sunDetails.eot = (E > 5.0 ? E - 360.0 : E) * 4.0;

        return sunDetails;

    }

    /**
     * Newton iteration for Kepler's equation in radians. m arrives in degrees, and the result is
     * the eccentric anomaly in radians once the residual is at most 1e-6.
     */
    private double kepler(double m, double ecc) {
            double delta;
            double ACCURACY = .000001;
            double eccanom = m = m * DEGRAD;

            do {
                delta = eccanom - ecc * Math.sin(eccanom) - m;
                eccanom -= delta / (1 - ecc * Math.cos(eccanom));
            } while (Math.abs(delta) > ACCURACY);
            return eccanom;
    }

    /**
     * All calendars from the moon phase search are created in UTC, so jyear and jhms fields are
     * UTC fields.
     */
    private TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    /**
     * Moon age in days, lit fraction and distance at the calendar's full Julian date including
     * time of day. The phase angle formula mixes both distances directly, so they must share a
     * unit.
     */
    CelestialMoonDetails calcMoonDetails(Calendar date)
    {
        CelestialMoonDetails moonDetails =  new CelestialMoonDetails();
        double jdn = calc_julian_date(date,true);
        MoonPosition mp = new MoonPosition();
        mp.init(jdn);
        SunPosition sp = new SunPosition();
        sp.init(jdn);
        double mpDistance = mp.getDistance();
        double spDistance = sp.getDistance();
        double mpLatitude = mp.getLatitude();
        double cos_psi = Math.cos(mpLatitude)*Math.cos(mp.getLongitude()-sp.getLongitude());
        double sin_psi = Math.sin(Math.acos(cos_psi));
        double i = Math.atan2(spDistance*sin_psi, mpDistance-spDistance*cos_psi);
        moonDetails.age = calcMoonAge(jdn);
        // Lit fraction (1 + cos i)/2 runs from 0 at i = 180 degrees to 1 at i = 0.
        moonDetails.visibility = (1+Math.cos(i))/2;
        moonDetails.distance = mp.getDistance();
        return moonDetails;
    }

    /**
     * Days since the last new moon, from the moon's corrected longitude minus the sun's, scaled by
     * synmonth. An elongation of 180 degrees gives 14.77 days.
     */
    double calcMoonAge(double jdn)
    {

        double D = jdn - 2444238.5;

        // position of the sun
        double M = fixangle(fixangle(0.9856473320990837 * D) + 278.83354 - 282.596403);
        double EE = kepler(M, 0.016718);
        // Converts the radian eccentric anomaly from kepler to true anomaly with tan(v/2) =
        // √((1+e)/(1−e))·tan(E/2), then to degrees.
        double lambdaSun = fixangle(Math.atan(Math.sqrt((1 + 0.016718) / (1 - 0.016718)) * Math.tan(EE / 2)) * 2 * RADEG + 282.596403);

        // position of the moon
        double lambdaMoon = fixangle(13.1763966 * D + 64.975464);
        double L = fixangle(lambdaMoon - 0.1114041 * D - 349.383063);
        double Ev = 1.2739 * Math.sin((2 * (lambdaMoon - lambdaSun) - L) * DEGRAD);
        double Ae = 0.1858 * Math.sin(M * DEGRAD);
        double A3 = 0.37 * Math.sin(M * DEGRAD);
        double LprimeM = L + Ev - Ae - A3;
        double u = 6.2886 * Math.sin(LprimeM * DEGRAD);
        double A4 = 0.214 * Math.sin(2 * LprimeM * DEGRAD);
        double LprimeMprime = lambdaMoon + Ev + u - Ae + A4;
        double lambdaSun2 = 0.6583 * Math.sin(2 * (LprimeMprime - lambdaSun) * DEGRAD);
        double LprimeMprimePrime = LprimeMprime + lambdaSun2;
        // Elongation of the moon from the sun, wrapped to [0,360) so the age stays in [0,
        // synmonth).
        LprimeMprimePrime = fixangle(LprimeMprimePrime - lambdaSun);

        return (LprimeMprimePrime / 360.0) * synmonth;
    }

    /**
     * Sun hour angle for longitude 0 and declination, both in degrees, using the same orbital
     * steps as calcSunCelestialObjectPosition.
     */
    public CelestialCoordinate calcSunPosition(Calendar myDate)
    {
        double day = convertDateToDayNumber(myDate, false);

        double w = 282.9404 + 4.70935E-5 * day;
        double e = 0.016709 - 1.151E-9 * day;
        double M = rev(356.047 + 0.9856002585 * day);

        double eps = 23.4393 - 3.563E-7 * day;
        double L = rev(w + M);

        double E = M + RADEG * e * sind(M) * (1 + e * cosd(M));
        double x = cosd(E) - e;
        double y = Math.sqrt(1 - e*e) * sind(E);
        double r = Math.sqrt (x*x + y*y);
        double lon = rev(atan2d(y, x) + w);

        double x1 = r * cosd(lon);
        double y1 = r * sind(lon);

        double z = 0.0;
        double xe = x1;
        double ye = y1 * cosd(eps) - z * sind(eps);
        double ze = y1 * sind(eps) + z * cosd(eps);
        double RA = rev(atan2d(ye, xe));
        double DEC = asind(ze / r);

        double gmst0 = rev(L + 180.0) / 15.0;
        double UT = myDate.get(Calendar.HOUR_OF_DAY) + myDate.get(Calendar.MINUTE) / 60.0 + myDate.get(Calendar.SECOND) / 3600.0;
        double HA = ((gmst0 + UT) % 24 - RA / 15 % 24) * 15;
        // Folds the hour angle into ±180: 200 becomes 200 % 180 − 180 = −160, and −200 becomes −20
        // + 180 = 160.
        if (HA > 180.0) {
            HA = HA % 180.0 + -180.0;
        }
        else if (HA < -180.0) {
            HA = HA % 180.0 + 180.0;
        }

        CelestialCoordinate result = new CelestialCoordinate();
        result.HA = HA;
        result.decl = DEC;

        return result;
    }

    /**
     * Geocentric moon hour angle for longitude 0 and declination with longitude and latitude
     * perturbations only. It overwrites sunPosition through the sun call.
     */
    public CelestialCoordinate calcMoonPosition(Calendar myDate)
    {
        CelestialCoordinate result = new CelestialCoordinate();
        double day = convertDateToDayNumber(myDate, false);

        double ecl = 23.4393 - 3.563E-7 * day;
        double N = rev(125.1228 - 0.0529538083 * day);
        double w = rev(318.0634 + 0.1643573223 * day);
        double M = rev(115.3654 + 13.0649929509 * day);
        double i = 5.1454;
        double a = 60.2666;
        double e = 0.054900;

        double eccanom = M + e * RADEG * sind(M) * (1.0549 + cosd(M));

        int iterating = 1;
        while (iterating != 0)
        {
            double Mv = eccanom - (eccanom - e * RADEG * sind(eccanom) - M) / (1 - e * cosd(eccanom));
            // Same Newton refinement as the other moon method, with a 0.00005-degree stopping
            // step.
            if (Math.abs(Mv - eccanom) > 0.00005) {iterating = 1; eccanom = Mv;}
            else {iterating = 0; eccanom = Mv;}
        }

        double x = a * (cosd(eccanom) - e);
        double y = a * ( Math.sqrt (1.0 - e*e) * sind(eccanom) );
        double r = Math.sqrt(x*x + y*y);
        double v = rev(atan2d(y, x));

        double xh = r * (cosd(N) * cosd(v+w) - sind(N) * sind(v+w) * cosd(i));
        double yh = r * (sind(N) * cosd(v+w) + cosd(N) * sind(v+w) * cosd(i));
        double zh = r * (sind(v+w) * sind(i));

        CelestialObjectPosition sun = calcSunCelestialObjectPosition(myDate, 0.0, 0.0);
        double Ms = sun.M;
        double Ls = sun.L;
        double Lm = rev(w + N + M);
        double D = rev(Lm - Ls);
        double F = Lm - N;

        // perturbations in longitude and latitude
        double dlon = -1.274 * sind(M - 2 * D)
                + 0.658 * sind(2 * D)
                - 0.186 * sind(Ms)
                - 0.059 * sind(2 * M - 2 * D)
                - 0.057 * sind(M - 2 * D + Ms)
                + 0.053 * sind(M + 2 * D)
                + 0.046 * sind(2 * D - Ms)
                + 0.041 * sind(M - Ms)
                - 0.035 * sind(D)
                - 0.031 * sind(Ms + M)
                - 0.015 * sind(2 * F - 2 * D)
                + 0.011 * sind(M - 4 * D);
        double dlat = -0.173 * sind(F - 2 * D)
                - 0.055 * sind(M - F - 2 * D)
                - 0.046 * sind(M + F - 2 * D)
                + 0.033 * sind(F + 2 * D)
                + 0.017 * sind(2 * M + F);

        double lon = rev(atan2d(yh, xh));
        double lat = atan2d(zh*sind(lon), yh);

        if (lat > 90.0) lat -= 180.0;
        if (lat < -90.0) lat += 180.0;

        lon += dlon;
        lat += dlat;

        double xg = cosd(lon) * cosd(lat);
        double yg = sind(lon) * cosd(lat);
        double zg = sind(lat);
        double ye = yg * cosd(ecl) - zg * sind(ecl);
        double ze = yg * sind(ecl) + zg * cosd(ecl);
        double RA = rev(atan2d(ye, xg));
        double DEC = asind(ze);

        double gmst0 = rev(Ls + 180.0) / 15.0;
        double UT = myDate.get(Calendar.HOUR_OF_DAY) + myDate.get(Calendar.MINUTE) / 60.0 + myDate.get(Calendar.SECOND) / 3600.0;
        // rev leaves HA in [0,360), and the fold maps values above 180 to negatives; 270 becomes
        // 90 − 180 = −90.
        double HA = rev((gmst0 + UT) % 24.0 * 15.0 - RA);
        if (HA > 180.0) {
            HA = HA % 180.0 + -180.0;
        }
        else if (HA < -180.0) {
            HA = HA % 180.0 + 180.0;
        }

        result.HA = HA;
        result.decl = DEC;

        return result;
    }

    /**
     * Converts a Julian date to a Gregorian date and stores year, zero-based month and day. JD
     * 2451544.5 gives century 19, year 99, m 10, day 1, then rolls to 2000 January 1.
     */
    private void jyear (double td, Calendar date)
    {
        double j, d, y, m;

        // Julian dates start at noon; adding 0.5 moves the day boundary to midnight.
        td += 0.5;
        j = Math.floor(td) - 1721119.0;
        y = Math.floor(((4.0 * j) - 1.0) / 146097.0);
        j = (j * 4.0) - (1.0 + (146097.0 * y));
        d = Math.floor(j / 4.0);
        j = Math.floor(((4.0 * d) + 3.0) / 1461.0);
        d = ((4.0 * d) + 3.0) - (1461.0 * j);
        d = Math.floor((d + 4.0) / 4.0);
        m = Math.floor(((5.0 * d) - 3.0) / 153.0);
        d = (5.0 * d) - (3.0 + (153.0 * m));
        d = Math.floor((d + 5.0) / 5.0);
        y = (100.0 * y) + j;
        // The algorithm counts months from March, so m ≥ 10 means January or February of the next
        // year.
        if (m < 10.0) {
            m += 3.0;
        }
        else {
            m -= 9.0;
            y += 1.0;
        }

        date.set(Calendar.YEAR, (int) y);
        date.set(Calendar.MONTH, (int) m - 1);
        date.set(Calendar.DAY_OF_MONTH, (int) d);
    }

    /**
     * Sets hour, minute and second from the fractional day after the noon-to-midnight shift; JD
     * 2451545.0 gives 0.5 · 86400 = 43200 s, 12:00:00, truncated to whole seconds.
     */
    private void jhms(double j, Calendar date)
    {
        int ij;
        j += 0.5;
        ij = (int)((j - Math.floor(j)) * 86400.0);

        int hours = ij / 3600;
        int minutes = (ij / 60) % 60;
        int seconds = ij % 60;

        date.set(Calendar.HOUR_OF_DAY, hours);
        date.set(Calendar.MINUTE, minutes);
        date.set(Calendar.SECOND, seconds);
    }

    /**
     * Julian date including the time of day. It removes the 0.5 that jdate's 0h value already
     * carries away from noon, then adds the day fraction.
     */
    private double jtime( Calendar d)
    {
        return (jdate(d.get(Calendar.YEAR),
                    d.get(Calendar.MONTH) + 1,
                    d.get(Calendar.DAY_OF_MONTH)) - 0.5 +
                (d.get(Calendar.SECOND) + 60 * (d.get(Calendar.MINUTE) + 60 * d.get(Calendar.HOUR_OF_DAY))) / 86400.0 );
    }


    /**
     * Mean lunation in days, used by the phase search and the moon age.
     */
    private final double synmonth = 29.53058868;

    private final double rads = 0.0174532925;


    private final double p2 = 6.283185307;

    /**
     * Arcseconds per radian, 180·3600/π.
     */
    private final double arc = 206264.8062;

    private final double coseps = 0.91748;
    private final double sineps = 0.39778;

    /**
     * jdate gives 0h of the date; with includeHMS the calendar's hour, minute and second are added
     * as a fraction of 86400 seconds.
     */
    public double calc_julian_date(Calendar date, boolean includeHMS)
    {
        double julian_date = jdate(    date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
        if (includeHMS) {
            julian_date += ((((    date.get(Calendar.HOUR_OF_DAY) * 60) +
                        date.get(Calendar.MINUTE)) * 60) +
                    date.get(Calendar.SECOND))        / 86400.0;
        }

        return julian_date;
    }

    /**
     * Obliquity in radians from a polynomial in u, units of 100 Julian centuries. At u = 0 it
     * returns 23 + 1581.448/3600 = 23.43929 degrees.
     */
    private double obliquity(double j)
    {
        double u = (j - 2451545.0) / 36525.0 / 100.0;
        double del = u * (-4680.93 + u * (-1.55 + u * (1999.25 + u * (-51.38 + u * (-249.67
                + u * (-39.05 + u * (7.12 + u * (27.87 + u * (5.79 + u * 2.45)))))))));

        return (23.0 + (1581.448 + del) / 3600.0) * DEGRAD;
    }

}
