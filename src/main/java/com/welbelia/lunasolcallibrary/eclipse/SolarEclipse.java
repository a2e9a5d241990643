package com.welbelia.lunasolcallibrary.eclipse;

import java.util.Calendar;

/** Data record for a solar eclipse. */
public class SolarEclipse {

  /** Eclipse types. */
  public enum Type {
    /** No local eclipse circumstances. */
    NONE,

    /** Obscuration only, no central eclipse. */
    PARTIAL,

    /** Annular central eclipse. */
    ANNULAR,

    /** Total central eclipse. */
    TOTAL
  }

  /**
   * Until their setters run, the Calendar fields are null and the numeric fields are 0.0.
   */
  private Type type;
  private Calendar date;

  private Calendar partialBegin;
  private Calendar partialEnd;
  private Calendar totalBegin;
  private Calendar totalEnd;
  private Calendar maximumEclipse;

  /**
   * Altitudes carry a sign, since the Sun may be above or below the horizon at each contact.
   */
  private double partialBeginAlt;
  private double partialEndAlt;
  private double totalBeginAlt;
  private double totalEndAlt;
  private double maximumEclipseAlt;
  private double maximumEclipseAzi;

  private double magnitude;
  private double obscuration;
  private double duration;

  public Type getType() {
    return type;
  }

  /**
   * Type, date and duration have public setters; the local circumstance setters below are
   * package-private, so only this package fills them in.
   */
  public void setType(Type type) {
    this.type = type;
  }

  public Calendar getDate() {
    return date;
  }

  /**
   * Stores the given Calendar without copying it, so later changes by the caller show through
   * getDate().
   */
  public void setDate(Calendar date) {
    this.date = date;
  }

  /** Local begin of partial phase. */
  public Calendar getPartialBegin() {
    // Returns the stored Calendar itself, not a copy; changing it changes this record. The same
    // holds for every Calendar getter here.
    return partialBegin;
  }

  void setPartialBegin(Calendar partialBegin) {
    this.partialBegin = partialBegin;
  }

  /** Local end of partial phase. */
  public Calendar getPartialEnd() {
    return partialEnd;
  }

  void setPartialEnd(Calendar partialEnd) {
    this.partialEnd = partialEnd;
  }

  /** Local begin of the total / annular phase. */
  public Calendar getTotalBegin() {
    return totalBegin;
  }

  void setTotalBegin(Calendar totalBegin) {
    this.totalBegin = totalBegin;
  }

  /** Local end of the total / annular phase. */
  public Calendar getTotalEnd() {
    return totalEnd;
  }

  void setTotalEnd(Calendar totalEnd) {
    this.totalEnd = totalEnd;
  }

  /** Maximum eclipse. */
  public Calendar getMaximumEclipse() {
    return maximumEclipse;
  }

  void setMaximumEclipse(Calendar maximumEclipse) {
    this.maximumEclipse = maximumEclipse;
  }

  /** Altitude of the Sun above or below the horizon at the beginning of the partial phase. */
  public double getPartialBeginAlt() {
    return partialBeginAlt;
  }

  void setPartialBeginAlt(double partialBeginAlt) {
    this.partialBeginAlt = partialBeginAlt;
  }

  /** Altitude of the Sun above or below the horizon at the end of the partial phase. */
  public double getPartialEndAlt() {
    return partialEndAlt;
  }

  void setPartialEndAlt(double partialEndAlt) {
    this.partialEndAlt = partialEndAlt;
  }

  /** Altitude of the Sun above or below the horizon at the beginning of the total phase. */
  public double getTotalBeginAlt() {
    return totalBeginAlt;
  }

  void setTotalBeginAlt(double totalBeginAlt) {
    this.totalBeginAlt = totalBeginAlt;
  }

  /** Altitude of the Sun above or below the horizon at the end of the total phase. */
  public double getTotalEndAlt() {
    return totalEndAlt;
  }

  void setTotalEndAlt(double totalEndAlt) {
    this.totalEndAlt = totalEndAlt;
  }

  /** Altitude of the Sun above or below the horizon at maximum eclipse. */
  public double getMaximumEclipseAlt() {
    return maximumEclipseAlt;
  }

  void setMaximumEclipseAlt(double maximumEclipseAlt) {
    this.maximumEclipseAlt = maximumEclipseAlt;
  }

  /** Azimuth of the Sun at maximum eclipse. */
  public double getMaximumEclipseAzi() {
    return maximumEclipseAzi;
  }

  void setMaximumEclipseAzi(double maximumEclipseAzi) {
    this.maximumEclipseAzi = maximumEclipseAzi;
  }

  /** Magnitude of the eclipse. */
  public double getMagnitude() {
    return magnitude;
  }

  void setMagnitude(double magnitude) {
    this.magnitude = magnitude;
  }

  /** Fraction of the Sun's area occulted. */
  public double getObscuration() {
    return obscuration;
  }

  void setObscuration(double obscuration) {
    this.obscuration = obscuration;
  }

  /** Duration of the local total or annular phase. */
  public double getDuration() {
    // Returned as stored; this class applies no unit conversion to the duration.
    return duration;
  }

  public void setDuration(double duration) {
    this.duration = duration;
  }
}
