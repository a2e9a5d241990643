/*
 * Plain holder for a time split into hours, minutes and seconds.
 */
package com.welbelia.moonfacts;

public class TimeComps {
    public int hours;
    public int minutes;
    public int seconds;
}
