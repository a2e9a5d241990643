/*
 * Holds a plotted path's maximum altitude and named x positions.
 */
package com.welbelia.moonfacts;

public class PathPlotResults {
	double maxAltitude;
	public int eastX;
	public int westX;
	public int riseX;
	public int culminationX;
	public int setX;
}
