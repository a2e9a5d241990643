package com.welbelia.lunasolcallibrary;

/**
 * Equinoxes and solstices (Meeus, Astronomical Algorithms, chapter 27) as UT Julian days, valid
 * for the years 1000 to 3000.
 */
public class CelestialSeasons {

    // Periodic terms A, B (degrees), C (degrees per Julian century).
    private static final double[] A = {485, 203, 199, 182, 156, 136, 77, 74, 70, 58, 52, 50, 45, 44, 29, 18, 17, 16, 14, 12, 12, 12, 9, 8};
    private static final double[] B = {324.96, 337.23, 342.08, 27.85, 73.14, 171.52, 222.54, 296.72, 243.58, 119.81, 297.17, 21.02,
            247.54, 325.15, 60.93, 155.12, 288.79, 198.04, 199.76, 95.39, 287.11, 320.81, 227.73, 15.45};
    private static final double[] C = {1934.136, 32964.467, 20.186, 445267.112, 45036.886, 22518.443, 65928.934, 3034.906, 9037.513,
            33718.147, 150.678, 2281.226, 29929.562, 31555.956, 4443.417, 67555.328, 4562.452, 62894.029, 31436.921, 14577.848,
            31931.756, 34777.259, 1222.114, 16859.074};

    public static double calcMarchEquinox(int year) {
        double Y = (year - 2000) / 1000.0;
        return calc(year, 2451623.80984 + Y * (365242.37404 + Y * (0.05169 + Y * (-0.00411 + Y * -0.00057))));
    }

    public static double calcJuneSolstice(int year) {
        double Y = (year - 2000) / 1000.0;
        return calc(year, 2451716.56767 + Y * (365241.62603 + Y * (0.00325 + Y * (0.00888 + Y * -0.00030))));
    }

    public static double calcSeptemberEquinox(int year) {
        double Y = (year - 2000) / 1000.0;
        return calc(year, 2451810.21715 + Y * (365242.01767 + Y * (-0.11575 + Y * (0.00337 + Y * 0.00078))));
    }

    public static double calcDecemberSolstice(int year) {
        double Y = (year - 2000) / 1000.0;
        return calc(year, 2451900.05952 + Y * (365242.74049 + Y * (-0.06223 + Y * (-0.00823 + Y * 0.00032))));
    }

    /**
     * Corrects the mean instant JDE0 by the periodic terms and converts it from dynamical to
     * universal time.
     */
    private static double calc(int year, double JDE0) {
        double T = (JDE0 - 2451545.0) / 36525.0;
        double W = Math.toRadians(35999.373 * T - 2.47);
        double dL = 1.0 + 0.0334 * Math.cos(W) + 0.0007 * Math.cos(2.0 * W);
        double S = 0.0;
        for (int i = 0; i < A.length; i++) {
            S += A[i] * Math.cos(Math.toRadians(B[i] + C[i] * T));
        }
        return JDE0 + 0.00001 * S / dL - deltaT(year) / 86400.0;
    }

    /**
     * Difference between dynamical and universal time in seconds (polynomials of Espenak and
     * Meeus), e.g. about 69 s in 2020.
     */
    static double deltaT(double year) {
        double t = year - 2000.0;
        if (year >= 1986.0 && year < 2005.0) {
            return 63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275 + t * (0.000651814 + t * 0.00002373599))));
        } else if (year >= 2005.0 && year < 2050.0) {
            return 62.92 + t * (0.32217 + t * 0.005589);
        }
        double u = (year - 1820.0) / 100.0;
        if (year >= 2050.0 && year < 2150.0) {
            return -20.0 + 32.0 * u * u - 0.5628 * (2150.0 - year);
        }
        return -20.0 + 32.0 * u * u;
    }
}
