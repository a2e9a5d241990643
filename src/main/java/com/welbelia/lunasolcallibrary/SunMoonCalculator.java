package com.welbelia.lunasolcallibrary;

import com.welbelia.lunasolcallibrary.meeus.MoonPosition;
import com.welbelia.lunasolcallibrary.meeus.SunPosition;

/**
 * Moon transits, declination, illumination and age around one instant, from the series of
 * meeus.MoonPosition and meeus.SunPosition. Julian days are UT.
 */
public class SunMoonCalculator {

    private static final double SYNODIC_MONTH = 29.530588853;

    public static class Ephemeris {
        /**
         * Upper meridian transits before, nearest to and after the instant, as Julian days.
         */
        public double transit1, transit2, transit3;
        /**
         * Geocentric declination in radians.
         */
        public double declination;
        /**
         * Illuminated part of the disc in percent.
         */
        public double illuminationPhase;
    }

    public Ephemeris moon;

    /**
     * Days since new moon, taken from the elongation (half a synodic month at full moon).
     */
    public double moonAge;

    private final double jd;
    private final double obsLon;

    /**
     * Month is 1-based; hours, minutes and seconds are UT and may leave their usual ranges.
     * Longitude (east positive) and latitude are in radians; the transits do not depend on the
     * latitude.
     */
    public SunMoonCalculator(int year, int month, int day, int h, int m, int s, double obsLon, double obsLat) {
        if (month <= 2) {
            year--;
            month += 12;
        }
        int a = year / 100;
        int b = 2 - a + a / 4;
        jd = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5
                + (h + m / 60.0 + s / 3600.0) / 24.0;
        this.obsLon = obsLon;
    }

    public void calcSunAndMoon() {
        moon = new Ephemeris();
        double[] eq = moonEquatorial(jd);
        moon.declination = eq[1];

        MoonPosition mp = new MoonPosition();
        SunPosition sp = new SunPosition();
        double jde = jd + CelestialSeasons.deltaT(2000.0 + (jd - 2451545.0) / 365.25) / 86400.0;
        mp.init(jde);
        sp.init(jde);
        // Phase angle from the elongation (Meeus chapter 48).
        double elong = mp.getLongitude() - sp.getLongitude();
        double cosPsi = Math.cos(mp.getLatitude()) * Math.cos(elong);
        double psi = Math.acos(cosPsi);
        double i = Math.atan2(sp.getDistance() * Math.sin(psi), mp.getDistance() - sp.getDistance() * cosPsi);
        moon.illuminationPhase = 100.0 * (1.0 + Math.cos(i)) / 2.0;
        double age = elong / (2.0 * Math.PI);
        moonAge = (age - Math.floor(age)) * SYNODIC_MONTH;

        // A transit recurs after about 24.8 hours.
        moon.transit2 = transit(jd);
        moon.transit1 = transit(moon.transit2 - 1.035);
        moon.transit3 = transit(moon.transit2 + 1.035);
    }

    /**
     * Returns {year, month (1-12), day, hour, minute, second} of a Julian day, rounded to the
     * second.
     */
    public static int[] getDate(double jd) {
        long secs = Math.round((jd + 0.5) * 86400.0);
        double Z = Math.floorDiv(secs, 86400L);
        int secOfDay = (int) Math.floorMod(secs, 86400L);
        double alpha = Math.floor((Z - 1867216.25) / 36524.25);
        double A = Z < 2299161 ? Z : Z + 1 + alpha - Math.floor(alpha / 4.0);
        double B = A + 1524;
        double C = Math.floor((B - 122.1) / 365.25);
        double D = Math.floor(365.25 * C);
        double E = Math.floor((B - D) / 30.6001);
        int day = (int) (B - D - Math.floor(30.6001 * E));
        int month = (int) (E < 14 ? E - 1 : E - 13);
        int year = (int) (month > 2 ? C - 4716 : C - 4715);
        return new int[]{year, month, day, secOfDay / 3600, (secOfDay / 60) % 60, secOfDay % 60};
    }

    /**
     * Newton steps on the local hour angle, which grows by about 347.8 degrees a day.
     */
    private double transit(double t) {
        for (int k = 0; k < 10; k++) {
            double[] eq = moonEquatorial(t);
            double gmst = 280.46061837 + 360.98564736629 * (t - 2451545.0);
            double ha = Math.toDegrees(obsLon) + gmst - Math.toDegrees(eq[0]);
            ha -= 360.0 * Math.floor(ha / 360.0 + 0.5);
            double dt = ha / 347.8;
            t -= dt;
            if (Math.abs(dt) < 1e-6) {
                break;
            }
        }
        return t;
    }

    /**
     * Geocentric right ascension and declination (radians) referred to the mean equator of date.
     */
    private static double[] moonEquatorial(double jdUT) {
        double jde = jdUT + CelestialSeasons.deltaT(2000.0 + (jdUT - 2451545.0) / 365.25) / 86400.0;
        MoonPosition mp = new MoonPosition();
        mp.init(jde);
        double T = (jde - 2451545.0) / 36525.0;
        double eps = Math.toRadians(23.439291 - 0.0130042 * T);
        double lon = mp.getLongitude();
        double lat = mp.getLatitude();
        double ra = Math.atan2(Math.sin(lon) * Math.cos(eps) - Math.tan(lat) * Math.sin(eps), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(eps) + Math.cos(lat) * Math.sin(eps) * Math.sin(lon));
        return new double[]{ra, dec};
    }
}
