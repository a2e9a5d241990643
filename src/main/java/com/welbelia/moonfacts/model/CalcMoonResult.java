/*
 * Public-field record with no behavior grouping moon age, phase, rise and set times, and azimuths.
 */
package com.welbelia.moonfacts.model;

public class CalcMoonResult {

	public double moonAge;
	public String phase;
	public int phaseIdx;
	public String visibilityAge;
	public String moonrise;
	public String moonset;
	public String moonriseAzimuth;
	public String moonsetAzimuth;
    public int percentage;

}
