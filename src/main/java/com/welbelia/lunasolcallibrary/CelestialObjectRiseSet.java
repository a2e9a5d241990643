package com.welbelia.lunasolcallibrary;

/**
 * Rise, set and transit of a body as UT hours of the day (they may fall below 0 or above 24).
 */
public class CelestialObjectRiseSet {

    /**
     * RiseInvalid: only the set was found; SetInvalid: only the rise was found.
     */
    public enum RiseSetType { Normal, RiseInvalid, SetInvalid, AllDayAboveHorizon, AllDayBelowHorizon }

    public double rise;
    public double set;
    public double transit;
    /**
     * Sun-earth distance in astronomical units (sun only).
     */
    public double distance;
    public RiseSetType type;
}
