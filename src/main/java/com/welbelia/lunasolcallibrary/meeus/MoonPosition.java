/*
 * Computes a latitude and longitude in radians, plus a distance, from long trigonometric series of
 * periodic terms evaluated at a Julian day. init must run first. It evaluates time polynomials for
 * the base angles, converts them to radians and caches their multiples in fields. getLatitude,
 * getLongitude and getDistance then read those fields, each summing its own series and scaling it.
 * The getters hold no state of their own, so calling one again without init reuses the last date,
 * and concurrent calls on one instance share the same fields.
 */
package com.welbelia.lunasolcallibrary.meeus;

public class MoonPosition {
  // Lunar orbit elements
  private double L_prime;
  /**
   * D_2, D_4, M_2, M_prime_2 and F_2 are multiples of the base angles, cached by init so the
   * series terms skip repeated multiplication. They match the base angles only as long as init
   * computed both.
   */
  private double D;
  private double D_2;
  private double D_4;
  private double M;
  private double M_2;
  private double M_prime;
  private double M_prime_2;
  private double F;
  private double F_2;
  /**
   * A1, A2 and A3 feed only the few additive correction terms at the end of the latitude and
   * longitude sums.
   */
  private double A1;
  private double A2;
  private double A3;
  /**
   * E multiplies every series term that contains M once, and E2 every term that contains M twice.
   * Both are plain factors near 1, not angles.
   */
  private double E;
  private double E2;

  /**
   * Overwrites every field for the given day, so one instance describes one date at a time. Before
   * the first call all fields are 0, including E.
   */
  public void init(double jd) {
    // T is the signed count of 36525-day centuries from jd 2451545.0. For example, jd 2451545.0
    // gives T = 0, jd 2488070.0 gives T = 1, and earlier days give negative T.
    double T = (jd - 2451545.0) / 36525.0;
    double T2 = T * T;
    double T3 = T2 * T;
    double T4 = T3 * T;
    // The polynomials give degrees that are not reduced to 0..360. At T = 1, L_prime is about
    // 218.3164 + 481267.8812 ≈ 481486.196 degrees. This is harmless where the angles only feed sin
    // and cos, but getLongitude returns L_prime directly.
    L_prime = 218.3164477 + 481267.88123421 * T - 0.0015786 * T2 + T3 / 538841.0 - T4 / 65194000.0;
    D = 297.8501921 + 445267.1114034 * T - 0.0018819 * T2 + T3 / 545868.0 - T4 / 113065000.0;
    M = 357.5291092 + 35999.0502909 * T - 0.0001536 * T2 + T3 / 24490000.0;
    M_prime = 134.9633964 + 477198.8675055 * T + 0.0087414 * T2 + T3 / 69699.0 - T4 / 14712000.0;
    F = 93.2720950 + 483202.0175233 * T - 0.0036539 * T2 - T3 / 3525000.0 + T4 / 863310000.0;
    A1 = 119.75 + 131.849 * T;
    A2 = 53.09 + 479264.29 * T;
    A3 = 313.45 + 481266.484 * T;
    // At T = 0, E is exactly 1. At T = 1, E is 1 - 0.002516 - 0.0000074 = 0.9974766, so E-weighted
    // terms shrink slowly away from the epoch.
    E = 1.0 - 0.002516 * T - 0.0000074 * T2;
    E2 = E * E;
    // Convert to radians.
    L_prime = Math.toRadians(L_prime);
    // E and E2 are factors, not angles, so they stay out of this conversion.
    D = Math.toRadians(D);
    M = Math.toRadians(M);
    M_prime = Math.toRadians(M_prime);
    F = Math.toRadians(F);
    A1 = Math.toRadians(A1);
    A2 = Math.toRadians(A2);
    A3 = Math.toRadians(A3);
    // Compute reoccurring multiples.
    D_2 = D * 2.0;
    // These multiples are formed after the conversion, so they are already in radians.
    D_4 = D * 4.0;
    M_2 = M * 2.0;
    M_prime_2 = M_prime * 2.0;
    F_2 = F * 2.0;
  }

  /**
   * Depends on init having set the angle fields.
   */
  public double getLatitude() {
    // sigma_b is in millionths of a degree. Each term is a coefficient times the sine of an
    // integer combination of D, M, M_prime and F. The final terms with L_prime, A1 and A3 add
    // small corrections.
    double sigma_b =
        5128122.0 * Math.sin(F)
        + 280602.0 * Math.sin(M_prime + F)
        + 277693.0 * Math.sin(M_prime - F)
        + 173237.0 * Math.sin(D_2 - F)
        + 55413.0 * Math.sin(D_2 - M_prime + F)
        + 46271.0 * Math.sin(D_2 - M_prime - F)
        + 32573.0 * Math.sin(D_2 + F)
        + 17198.0 * Math.sin(M_prime_2 + F)
        + 9266.0 * Math.sin(D_2 + M_prime - F)
        + 8822.0 * Math.sin(M_prime_2 - F)
        + 8216.0 * E * Math.sin(D_2 - M - F)
        + 4324.0 * Math.sin(D_2 - M_prime_2 - F)
        + 4200.0 * Math.sin(D_2 + M_prime + F)
        - 3359.0 * E * Math.sin(D_2 + M - F)
        + 2463.0 * E * Math.sin(D_2 - M - M_prime + F)
        + 2211.0 * E * Math.sin(D_2 - M + F)
        + 2065.0 * E * Math.sin(D_2 - M - M_prime - F)
        - 1870.0 * E * Math.sin(M - M_prime - F)
        + 1828.0 * Math.sin(D_4 - M_prime - F)
        - 1794.0 * E * Math.sin(M + F)
        - 1749.0 * Math.sin(3.0 * F)
        - 1565.0 * E * Math.sin(M - M_prime + F)
        - 1491.0 * Math.sin(D + F)
        - 1475.0 * E * Math.sin(M + M_prime + F)
        - 1410.0 * E * Math.sin(M + M_prime - F)
        - 1344.0 * E * Math.sin(M - F)
        - 1335.0 * Math.sin(D - F)
        + 1107.0 * Math.sin(3.0 * M_prime + F)
        + 1021.0 * Math.sin(D_4 - F)
        + 833.0 * Math.sin(D_4 - M_prime + F)
        + 777.0 * Math.sin(M_prime - 3.0 * F)
        + 671.0 * Math.sin(D_4 - M_prime_2 + F)
        + 607.0 * Math.sin(D_2 - 3.0 * F)
        + 596.0 * Math.sin(D_2 + M_prime_2 - F)
        + 491.0 * E * Math.sin(D_2 - M + M_prime - F)
        - 451.0 * Math.sin(D_2 - M_prime_2 + F)
        + 439.0 * Math.sin(3.0 * M_prime - F)
        + 422.0 * Math.sin(D_2 + M_prime_2 + F)
        + 421.0 * Math.sin(D_2 - 3.0 * M_prime - F)
        - 366.0 * E * Math.sin(D_2 + M - M_prime + F)
        - 351.0 * E * Math.sin(D_2 + M + F)
        + 331.0 * Math.sin(D_4 + F)
        + 315.0 * E * Math.sin(D_2 - M + M_prime + F)
        + 302.0 * E2 * Math.sin(D_2 - M_2 - F)
        - 283.0 * Math.sin(M_prime + 3.0 * F)
        - 229.0 * E * Math.sin(D_2 + M + M_prime - F)
        + 223.0 * E * Math.sin(D + M - F)
        + 223.0 * E * Math.sin(D + M + F)
        - 220.0 * E * Math.sin(M - M_prime_2 - F)
        - 220.0 * E * Math.sin(D_2 + M - M_prime - F)
        - 185.0 * Math.sin(D + M_prime + F)
        + 181.0 * E * Math.sin(D_2 - M - M_prime_2 - F)
        - 177.0 * E * Math.sin(M + M_prime_2 + F)
        + 176.0 * Math.sin(D_4 - M_prime_2 - F)
        + 166.0 * E * Math.sin(D_4 - M - M_prime - F)
        - 164.0 * Math.sin(D + M_prime - F)
        + 132.0 * Math.sin(D_4 + M_prime - F)
        - 119.0 * Math.sin(D - M_prime - F)
        + 115.0 * E * Math.sin(D_4 - M - F)
        + 107.0 * E2 * Math.sin(D_2 - M_2 + F)
        - 2235.0 * Math.sin(L_prime)
        + 382.0 * Math.sin(A3)
        + 175.0 * Math.sin(A1 - F)
        + 175.0 * Math.sin(A1 + F)
        + 127.0 * Math.sin(L_prime - M_prime)
        - 115.0 * Math.sin(L_prime + M_prime);

    // Dividing by 1e6 gives degrees, which are then converted to radians. For example, sigma_b =
    // 5128122 gives 5.128122 degrees ≈ 0.0895 radians.
    return Math.toRadians(sigma_b / 1000000.0);
  }

  /**
   * Depends on init having set the angle fields.
   */
  public double getLongitude() {
    // sigma_l is in millionths of a degree and is a sine series over the same angle combinations
    // as the latitude. The final A1, L_prime and A2 terms are additive corrections.
    double sigma_l =
        6288774.0 * Math.sin(M_prime)
        + 1274027.0 * Math.sin(D_2 - M_prime)
        + 658314.0 * Math.sin(D_2)
        + 213618.0 * Math.sin(M_prime_2)
        - 185116.0 * E * Math.sin(M)
        - 114332.0 * Math.sin(F_2)
        + 58793.0 * Math.sin(D_2 - M_prime_2)
        + 57066.0 * E * Math.sin(D_2 - M - M_prime)
        + 53322.0 * Math.sin(D_2 + M_prime)
        + 45758.0 * E * Math.sin(D_2 - M)
        - 40923.0 * E * Math.sin(M - M_prime)
        - 34720.0 * Math.sin(D)
        - 30383.0 * E * Math.sin(M + M_prime)
        + 15327.0 * Math.sin(D_2 - F_2)
        - 12528.0 * Math.sin(M_prime + F_2)
        + 10980.0 * Math.sin(M_prime - F_2)
        + 10675.0 * Math.sin(D_4 - M_prime)
        + 10034.0 * Math.sin(3.0 * M_prime)
        + 8548.0 * Math.sin(D_4 - M_prime_2)
        - 7888.0 * E * Math.sin(D_2 + M - M_prime)
        - 6766.0 * E * Math.sin(D_2 + M)
        - 5163.0 * Math.sin(D - M_prime)
        + 4987.0 * E * Math.sin(D + M)
        + 4036.0 * E * Math.sin(D_2 - M + M_prime)
        + 3994.0 * Math.sin(D_2 + M_prime_2)
        + 3861.0 * Math.sin(D_4)
        + 3665.0 * Math.sin(D_2 - 3.0 * M_prime)
        - 2689.0 * E * Math.sin(M - M_prime_2)
        - 2602.0 * Math.sin(D_2 - M_prime + F_2)
        + 2390.0 * E * Math.sin(D_2 - M - M_prime_2)
        - 2348.0 * Math.sin(D + M_prime)
        + 2236.0 * E2 * Math.sin(D_2 - M_2)
        - 2120.0 * E * Math.sin(M + M_prime_2)
        - 2069.0 * E2 * Math.sin(M_2)
        + 2048.0 * E2 * Math.sin(D_2 - M_2 - M_prime)
        - 1773.0 * Math.sin(D_2 + M_prime - F_2)
        - 1595.0 * Math.sin(D_2 + F_2)
        + 1215.0 * E * Math.sin(D_4 - M - M_prime)
        - 1110.0 * Math.sin(M_prime_2 + F_2)
        - 892.0 * Math.sin(3.0 * D - M_prime)
        - 810.0 * E * Math.sin(D_2 + M + M_prime)
        + 759.0 * E * Math.sin(D_4 - M - M_prime_2)
        - 713.0 * E2 * Math.sin(M_2 - M_prime)
        - 700.0 * E2 * Math.sin(D_2 + M_2 - M_prime)
        + 691.0 * E * Math.sin(D_2 + M - M_prime_2)
        + 596.0 * E * Math.sin(D_2 - M - F_2)
        + 549.0 * Math.sin(D_4 + M_prime)
        + 537.0 * Math.sin(4 * M_prime)
        + 520.0 * E * Math.sin(D_4 - M)
        - 487.0 * Math.sin(D - M_prime_2)
        - 399.0 * E * Math.sin(D_2 + M - F_2)
        - 381.0 * Math.sin(M_prime_2 - F_2)
        + 351.0 * E * Math.sin(D + M + M_prime)
        - 340.0 * Math.sin(3.0 * D - M_prime_2)
        + 330.0 * Math.sin(D_4 - 3.0 * M_prime)
        + 327.0 * E * Math.sin(D_2 - M + M_prime_2)
        - 323.0 * E2 * Math.sin(M_2 + M_prime)
        + 299.0 * E * Math.sin(D + M - M_prime)
        + 294.0 * Math.sin(D_2 + 3.0 * M_prime)
        + Math.sin(D_2 - M_prime - F_2)
        + 3958.0 * Math.sin(A1)
        + 1962.0 * Math.sin(L_prime - F)
        + 318.0 * Math.sin(A2);

    // L_prime is already in radians, so only the series sum is converted before adding. The result
    // is not reduced to one turn: at T = 1 it lies about 1337 full turns out.
    return L_prime + Math.toRadians(sigma_l / 1000000.0);
  }

  /**
   * Depends on init having set the angle fields.
   */
  public double getDistance() {
    // sigma_r is a cosine series counted in thousandths of the unit of the 385000.56 base. Its
    // first term alone can move the result by up to 20905.355 either way.
    double sigma_r =
        -20905355.0 * Math.cos(M_prime)
        - 3699111.0 * Math.cos(D_2 - M_prime)
        - 2955968.0 * Math.cos(D_2)
        - 569925.0 * Math.cos(M_prime_2)
        + 48888.0 * E * Math.cos(M)
        - 3149.0 * Math.cos(F_2)
        + 246158.0 * Math.cos(D_2 - M_prime_2)
        - 152138.0 * E * Math.cos(D_2 - M - M_prime)
        - 170733.0 * Math.cos(D_2 + M_prime)
        - 204586.0 * E * Math.cos(D_2 - M)
        - 129620.0 * E * Math.cos(M - M_prime)
        + 108743.0 * Math.cos(D)
        + 104755.0 * E * Math.cos(M + M_prime)
        + 10321.0 * Math.cos(D_2 - F_2)
        + 79661.0 * Math.cos(M_prime - F_2)
        - 34782.0 * Math.cos(D_4 - M_prime)
        - 23210.0 * Math.cos(3.0 * M_prime)
        - 21636.0 * Math.cos(D_4 - M_prime_2)
        + 24208.0 * E * Math.cos(D_2 + M - M_prime)
        + 30824.0 * E * Math.cos(D_2 + M)
        - 8379.0 * Math.cos(D - M_prime)
        - 16675.0 * E * Math.cos(D + M)
        - 12831.0 * E * Math.cos(D_2 - M + M_prime)
        - 10445.0 * Math.cos(D_2 + M_prime_2)
        - 11650.0 * Math.cos(D_4)
        + 14403.0 * Math.cos(D_2 - 3.0 * M_prime)
        - 7003.0 * E * Math.cos(M - M_prime_2)
        + 10056.0 * E * Math.cos(D_2 - M - M_prime_2)
        + 6322.0 * Math.cos(D + M_prime)
        - 9884.0 * E2 * Math.cos(D_2 - M_2)
        + 5751.0 * E * Math.cos(M + M_prime_2)
        - 4950.0 * E2 * Math.cos(D_2 - M_2 - M_prime)
        + 4130.0 * Math.cos(D_2 + M_prime - F_2)
        - 3958.0 * E * Math.cos(D_4 - M - M_prime)
        + 3258.0 * Math.cos(3.0 * D - M_prime)
        + 2616.0 * E * Math.cos(D_2 + M + M_prime)
        - 2117.0 * E2 * Math.cos(M_2 - M_prime)
        + 2354.0 * E2 * Math.cos(D_2 + M_2 - M_prime)
        - 1897.0 * E * Math.cos(D_4 - M - M_prime_2)
        - 1739.0 * Math.cos(D - M_prime_2)
        - 1571.0 * E * Math.cos(D_4 - M)
        - 1423.0 * Math.cos(D_4 + M_prime)
        - 1117.0 * Math.cos(4.0 * M_prime)
        - 4421.0 * Math.cos(M_prime_2 - F_2)
        + 1165.0 * E2 * Math.cos(M_2 + M_prime)
        + 8752.0 * Math.cos(D_2 - M_prime - F_2)
        // Terms with unit coefficient
        + Math.cos(D_2 - M_prime + F_2)
        + E2 * Math.cos(M_2)
        + Math.cos(D_2 + F_2)
        + Math.cos(M_prime_2 + F_2)
        + E * Math.cos(D_2 + M - M_prime_2)
        + E * Math.cos(D_2 - M - F_2)
        + E * Math.cos(D_2 + M - F_2)
        + E * Math.cos(D + M + M_prime)
        + Math.cos(3.0 * D - M_prime_2)
        + Math.cos(D_4 - 3.0 * M_prime)
        + E * Math.cos(D_2 - M + M_prime_2)
        + E * Math.cos(D + M - M_prime)
        + Math.cos(D_2 + 3.0 * M_prime)
        + Math.cos(M_prime + F_2);

    // For example, if the sum were only its first term at full strength, sigma_r = -20905355 would
    // give 385000.56 - 20905.355 = 364095.205.
    return (385000.56 + sigma_r / 1000.0);
  }
}
