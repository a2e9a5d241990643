package com.welbelia.geo2timezone.quadtree;

/**
 * Shape points are stored in units of 10^-7 degree, shifted to be positive: x = (longitude + 180)
 * * 10^7 and y = (latitude + 90) * 10^7.
 */
public class Converter {
    private static final double PU_PER_DEGREE = 1e7;

    public static double Pu2Geox(long pu) {
        return pu / PU_PER_DEGREE - 180.0;
    }

    public static double Pu2Geoy(long pu) {
        return pu / PU_PER_DEGREE - 90.0;
    }
}
