package com.welbelia.lunasolcallibrary.meeus;

/**
 * Low-precision solar coordinates (Meeus, Astronomical Algorithms, chapter 25), geocentric and
 * without nutation, like MoonPosition. init(jd) must run before any getter.
 */
public class SunPosition {
  private double longitude;
  private double distance;

  public void init(double jd) {
    // T counts Julian centuries from J2000.0, as in MoonPosition.
    double T = (jd - 2451545.0) / 36525.0;
    double T2 = T * T;
    double L0 = 280.46646 + 36000.76983 * T + 0.0003032 * T2;
    double M = Math.toRadians(357.52911 + 35999.05029 * T - 0.0001537 * T2);
    double e = 0.016708634 - 0.000042037 * T - 0.0000001267 * T2;
    // Equation of the centre in degrees.
    double C = (1.914602 - 0.004817 * T - 0.000014 * T2) * Math.sin(M)
        + (0.019993 - 0.000101 * T) * Math.sin(2.0 * M)
        + 0.000289 * Math.sin(3.0 * M);
    double nu = M + Math.toRadians(C);
    // True longitude less the annual aberration of 20.5 arc seconds.
    longitude = Math.toRadians(L0 + C - 0.00569);
    // Radius vector in AU, e.g. about 1.0167 in early July, converted to km.
    distance = 1.000001018 * (1.0 - e * e) / (1.0 + e * Math.cos(nu)) * 149597870.7;
  }

  /**
   * Geocentric ecliptic longitude in radians, not reduced to one revolution.
   */
  public double getLongitude() {
    return longitude;
  }

  /**
   * Distance between the centres of the earth and the sun in km.
   */
  public double getDistance() {
    return distance;
  }
}
