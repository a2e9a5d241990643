/*
 * Holds the results for one lunar eclipse as plain get/set pairs, with no checks and no derived
 * values. LunarEclipseCalculator fills one instance for each accepted row. It sets the type, the
 * date, the mid time, both penumbral times and all seven altitudes, and sets the partial and total
 * times only when those contacts exist. A field that is never set keeps its Java default: null for
 * a Calendar and 0 for a double.
 */
package com.welbelia.lunasolcallibrary.eclipse;

import java.util.Calendar;

public class LunarEclipse {

    /**
     * Chosen by LunarEclipseCalculator.getType: TOTAL when a total-phase start contact exists,
     * otherwise PARTIAL when a partial-phase start exists, otherwise PENUMBRAL.
     */
    public enum Type {
        PARTIAL, PENUMBRAL, TOTAL
    }

    private Type type;

    /**
     * The calculator stores the mid-eclipse time both here and in mid, as two separate Calendar
     * objects holding the same instant.
     */
    private Calendar date;

    /**
     * Contact times, built in UTC on the mid date and moved a day back or forward when the
     * contact's hour crosses midnight.
     */
    private Calendar penumbralBegin;
    private Calendar penumbralEnd;
    private Calendar partialBegin;
    private Calendar partialEnd;
    private Calendar totalBegin;
    private Calendar totalEnd;
    private Calendar mid;

    /**
     * Altitudes in degrees at the matching contact times; a value just below zero but above the
     * visibility threshold is stored as 0.
     */
    private double penumbralBeginAlt;
    private double penumbralEndAlt;
    private double partialBeginAlt;
    private double partialEndAlt;
    private double totalBeginAlt;
    private double totalEndAlt;
    private double midAlt;

    private double magnitude;


    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Returns the stored Calendar itself, so changing it changes this eclipse; the same holds for
     * every Calendar getter here.
     */
    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public Calendar getPenumbralBegin() {
        return penumbralBegin;
    }

    public void setPenumbralBegin(Calendar penumbralBegin) {
        this.penumbralBegin = penumbralBegin;
    }

    public Calendar getPenumbralEnd() {
        return penumbralEnd;
    }

    public void setPenumbralEnd(Calendar penumbralEnd) {
        this.penumbralEnd = penumbralEnd;
    }

    public Calendar getPartialBegin() {
        return partialBegin;
    }

    public void setPartialBegin(Calendar partialBegin) {
        this.partialBegin = partialBegin;
    }

    public Calendar getPartialEnd() {
        return partialEnd;
    }

    public void setPartialEnd(Calendar partialEnd) {
        this.partialEnd = partialEnd;
    }

    public Calendar getTotalBegin() {
        return totalBegin;
    }

    public void setTotalBegin(Calendar totalBegin) {
        this.totalBegin = totalBegin;
    }

    public Calendar getTotalEnd() {
        return totalEnd;
    }

    public void setTotalEnd(Calendar totalEnd) {
        this.totalEnd = totalEnd;
    }

    public Calendar getMid() {
        return mid;
    }

    public void setMid(Calendar mid) {
        this.mid = mid;
    }

    public double getPenumbralBeginAlt() {
        return penumbralBeginAlt;
    }

    public void setPenumbralBeginAlt(double penumbralBeginAlt) {
        this.penumbralBeginAlt = penumbralBeginAlt;
    }

    public double getPenumbralEndAlt() {
        return penumbralEndAlt;
    }

    public void setPenumbralEndAlt(double penumbralEndAlt) {
        this.penumbralEndAlt = penumbralEndAlt;
    }

    public double getPartialBeginAlt() {
        return partialBeginAlt;
    }

    public void setPartialBeginAlt(double partialBeginAlt) {
        this.partialBeginAlt = partialBeginAlt;
    }

    public double getPartialEndAlt() {
        return partialEndAlt;
    }

    public void setPartialEndAlt(double partialEndAlt) {
        this.partialEndAlt = partialEndAlt;
    }

    public double getTotalBeginAlt() {
        return totalBeginAlt;
    }

    public void setTotalBeginAlt(double totalBeginAlt) {
        this.totalBeginAlt = totalBeginAlt;
    }

    public double getTotalEndAlt() {
        return totalEndAlt;
    }

    public void setTotalEndAlt(double totalEndAlt) {
        this.totalEndAlt = totalEndAlt;
    }

    public double getMidAlt() {
        return midAlt;
    }

    public void setMidAlt(double midAlt) {
        this.midAlt = midAlt;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

}
