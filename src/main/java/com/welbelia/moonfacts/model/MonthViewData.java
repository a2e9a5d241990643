/*
 * Lays out a flat list covering 36 consecutive months, where each month is one header item
 * followed by one item per day. updateCurrentDay (also reached through init) builds the sections
 * and the total entry count. It must run before any lookup, because the section array is null
 * until then. The lookup methods map a flat list position to its section or header.
 */
package com.welbelia.moonfacts.model;

import android.util.Log;

import com.welbelia.moonfacts.MoonFactsApp;

import java.util.Calendar;

public class MonthViewData
{
	private MonthViewSection[] mMonthList;
	private int                mEntryCount;
	/**
	 * Day of month from the calendar last passed to updateCurrentDay; it is not tied to any
	 * section.
	 */
	private int				   mCurrentDayOfMonth;
	
	
	public MonthViewData()
	{
	}
	
	public void init(Calendar calendar)
	{
		updateCurrentDay(calendar);
	}

	public int getCurrentDayOfMonth()
	{
		return mCurrentDayOfMonth;
	}

	public MonthViewSection getMonthViewSectionForIdx(int position)
	{	
		MonthViewSection monthSection = null;
		int              sectionIdx = getSectionIdxForItem(position);
		if (sectionIdx != -1) monthSection = mMonthList[sectionIdx];
		return monthSection;
	}

	public int getEntryCount()
	{
		return mEntryCount;
	}
	
	/**
	 * Returns the section before the first one that starts after position, or the last section
	 * when no later section starts after position.
	 */
	public int getSectionIdxForItem(int position)
	{
		// Example: January has 31 days, so section 0 covers items 0–31 and section 1 starts at 32.
		// Position 31 stops at idx 1 (32 > 31), giving section 0. Positions past the last start
		// give the last section, and negative positions give section 0.
		int section = mMonthList.length - 1;
		final int monthListLength = mMonthList.length; 
		for(int idx = 1; idx < monthListLength; ++idx)
			{
			if (mMonthList[idx].startItemIdx > position) 
				{
				section = idx - 1;
				break;
				}
			}
		return section;
	}

	public MonthViewSection getMonthViewSection(int section)
	{
		return mMonthList[section];
	}

	/**
	 * Linear scan of all 36 section starts.
	 */
	public boolean isSectionHeader(int position)
	{
		boolean res = false;
		for(MonthViewSection monthSection : mMonthList)
			{
			if (monthSection.startItemIdx == position) 
				{
				res = true; 
				break;
				}
			}
		return res;
	}

	public void updateCurrentDay(Calendar calendar)
	{
		if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "MonthViewData updateCurrentDay()");
		// Example: March 2024 gives sections from March 2023 through February 2026, so the current
		// month is the 13th section.
		int startYear = calendar.get(Calendar.YEAR) - 1;
		int year      = startYear;
		int month     = calendar.get(Calendar.MONTH);
		mCurrentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		
		final int[] daysPerMonthList = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int numberOfSections = 3 * 12;
		// One entry per section header
		mEntryCount          = 3 * 12;
		mMonthList = new MonthViewSection[numberOfSections];
		int relativeStartItemIdx = 0;
		int sectionIdx = 0;
		while(numberOfSections-- > 0)
			{
			MonthViewSection monthSection = new MonthViewSection();
			monthSection.month = month;
			monthSection.year  = year;
			// determine # of days in month
			int numberOfDays = daysPerMonthList[month];
			if (month == Calendar.FEBRUARY) 
				{
				// Gregorian leap rule: 2024 and 2000 give February 29 days, 2100 gives 28.
				if ( ( (year % 4 == 0) && (year % 100 != 0) ) || (year % 400 == 0) )
					{
					++numberOfDays;
					}
				}
			monthSection.numberOfDays  = numberOfDays;
			monthSection.startItemIdx  = relativeStartItemIdx;

			// Determine start index of next section
			relativeStartItemIdx      += numberOfDays;
			// For the March 2023 example, 1096 days plus 36 headers give mEntryCount 1132.
			relativeStartItemIdx      += 1; // Section header
			
			// Add one entry per day of the month
			mEntryCount += numberOfDays;
			// Set section in monthList
			mMonthList[sectionIdx++] = monthSection;
			
			// Set next month
			++month;
			if (month >= 12)
				{
				month = 0;
				++year;
				}
			}
		return;
	}
}
