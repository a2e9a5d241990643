package com.welbelia.lunasolcallibrary;

/**
 * Age in days since new moon, illuminated fraction 0..1 and distance in km.
 */
public class CelestialMoonDetails {
    public double age;
    public double visibility;
    public double distance;
}
