package com.welbelia.lunasolcallibrary.eclipse;

import java.util.Calendar;

final class Helpers {

    private Helpers() {
    }

    /**
     * UTC calendar of a Julian day; the lunar calculator's routine.
     */
    static Calendar JD2Calendar(double JD) {
        return LunarEclipseCalculator.jd2Calendar(JD);
    }
}
