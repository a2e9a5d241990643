/*
 * One month's section: 0-based Calendar month, year, day count, flat header index.
 */
package com.welbelia.moonfacts.model;

public class MonthViewSection
{
	public int month;
	public int year;
	public int numberOfDays;
	public int startItemIdx;
}
