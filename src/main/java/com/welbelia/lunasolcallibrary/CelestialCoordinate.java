package com.welbelia.lunasolcallibrary;

/**
 * Hour angle and declination, both in degrees.
 */
public class CelestialCoordinate {
    public double HA;
    public double decl;
}
