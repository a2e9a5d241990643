/*
 * Holds scratch values for one eclipse event of a fixed EventType, along with the local eclipse
 * type and Sun visibility at that event. The event type is set once in the constructor. reset
 * zeroes every other field and restores NONE and ABOVE_HORIZON so that one instance can be reused.
 * clone gives a field-by-field copy.
 */
package com.welbelia.lunasolcallibrary.eclipse;

/** Internal class representing the local circumstances of a solar eclipse. */
class SolarCircumstance implements Cloneable {

  SolarCircumstance(EventType type) {
    this.type = type;
  }

  @Override
  protected SolarCircumstance clone() throws CloneNotSupportedException {
    // super.clone copies every field, and all of them are primitives, enums or the final type, so
    // changing a copy never reaches the original.
    return (SolarCircumstance) super.clone();
  }

  /**
   * type is final and keeps its value, so a reset instance still describes the same event.
   */
  protected void reset() {
    t = 0;
    x = 0;
    y = 0;
    d = 0;
    sinD = 0;
    cosD = 0;
    mu = 0;
    l1 = 0;
    l2 = 0;
    dx = 0;
    dy = 0;
    dd = 0;
    dmu = 0;
    dl1 = 0;
    dl2 = 0;
    h = 0;
    sinH = 0;
    cosH = 0;
    xi = 0;
    eta = 0;
    zeta = 0;
    dxi = 0;
    deta = 0;
    u = 0;
    v2 = 0;
    a = 0;
    b = 0;
    l1a = 0;
    l2a = 0;
    nSquare = 0;
    p = 0;
    alt = 0;
    q = 0;
    v = 0;
    azi = 0;
    m = 0;
    magnitude = 0;
    moon_div_sun = 0;
    localEventType = SolarEclipse.Type.NONE;
    visibility = Visibility.ABOVE_HORIZON;
  }

  enum Visibility {
    ABOVE_HORIZON,
    BELOW_HORIZON,
    SUNRISE,
    SUNSET,
    BELOW_HORIZON_DISREGARD
  };

  /** Event types. */
  enum EventType {
    C1,
    C2,
    MID,
    C3,
    C4,
    PENUMBRAL_END
  }

  final EventType type;
  double t;
  double x;
  double y;
  double d;
  double sinD;
  double cosD;
  double mu;
  double l1;
  double l2;
  double dx;
  double dy;
  double dd;
  double dmu;
  double dl1;
  double dl2;
  double h;
  double sinH;
  double cosH;
  double xi;
  double eta;
  double zeta;
  double dxi;
  double deta;
  double u;
  double v2;
  double a;
  double b;
  double l1a;
  double l2a;
  double nSquare;
  double p;
  double alt;
  double q;
  double v;
  double azi;
  double m;
  double magnitude;
  double moon_div_sun;
  SolarEclipse.Type localEventType;
  Visibility visibility;
}
