package com.welbelia.lunasolcallibrary.eclipse;

/** Internal class representing one contact of a lunar eclipse as seen from the observer. */
class LunarCircumstance {

    enum Visibility { ABOVE_HORIZON, BELOW_HORIZON, NO_EVENT }

    /**
     * Contact time in hours from the elements' reference time t0.
     */
    double t;

    /**
     * Moon altitude in degrees.
     */
    double altitude;

    Visibility visibility;
}
