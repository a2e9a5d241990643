package com.welbelia.lunasolcallibrary;

/**
 * Position of the sun or moon; angles in degrees, azimuth from north through east. r is in AU
 * for the sun and in earth radii for the moon.
 */
public class CelestialObjectPosition {
    public double ra;
    public double decl;
    public double r;
    public double L;
    public double M;
    public double longitude;
    public double altitude;
    public double azimuth;
}
