/*
 * Holds a solstice moment with a flag telling whether it is the winter solstice.
 */
package com.welbelia.moonfacts.model;

import java.util.Calendar;

public class Solstice {
    public  Calendar solsticeDate;
    public boolean isWinter;

    Solstice(Calendar time, boolean isWinter) {
        this.solsticeDate = time;
        this.isWinter = isWinter;
    }
}
