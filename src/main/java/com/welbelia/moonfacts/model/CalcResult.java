/*
 * Public-field record with no behavior grouping sun and moon times, moon phase and a rise-order
 * flag.
 */
package com.welbelia.moonfacts.model;

public class CalcResult {

	public double moonAge;
	public int moonphaseIdx;
	public int moonPercentage;
	public String sunrise;
	public String sunset;
	public String moonrise;
	public String moonset;
	public boolean moonriseBeforeMoonset;
	
}
