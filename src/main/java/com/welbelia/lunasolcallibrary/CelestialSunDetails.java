package com.welbelia.lunasolcallibrary;

/**
 * Equation of time in minutes and declination in degrees.
 */
public class CelestialSunDetails {
    public double eot;
    public double decl;
}
