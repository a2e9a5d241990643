/*
 * Public-field record with no behavior; sun times, azimuths, noon altitude and day length are
 * strings.
 */
package com.welbelia.moonfacts.model;

public class CalcSunResult {
	
	public String sunrise;
	public String sunset;
	public String sunriseAzimuth;
	public String sunsetAzimuth;
	public String noon;
	public String dayLength;
	public String noonAltitude;

}
