/*
 * Static helpers with no shared state. Julian dates and decimal hours become Calendar objects in
 * UTC, and an existing instant is re-zoned to UTC. A moon phase index becomes a string resource id
 * for the phase text.
 */
package com.welbelia.moonfacts.model;

import com.welbelia.moonfacts.R;

import java.util.Calendar;
import java.util.TimeZone;

public class Convert {

    public static Calendar double2CalendarUTC(double julianDateUTC) {

        // Convert Julian days to UTC
        julianDateUTC = julianDateUTC + 0.5;
        double z, w, y, d;
        double minutes;
        // Worked example: JD 2451545.0 becomes 2451545.5, so z = 2451545, w = 15, y = 2453082, m =
        // 6715 and d = 429. Then month = 14 and d becomes 1, month becomes 1 and year = 2000. The
        // fraction 0.5 gives hour = 12, so the result is 2000-01-01 12:00 UTC.
        z = Math.floor(julianDateUTC);
        w = Math.floor((z - 1867216.25) / 36524.25);
        y = z + w - Math.floor(w / 4) + 1525;
        double m = Math.floor((y - 122.1) / 365.25);
        d = y - (365 * m + Math.floor(m / 4));
        double month = Math.floor(d / 30.6001);
        d = Math.floor(d + 0.5) - Math.floor(30.6001 * month);
        month = month - 1 - Math.floor(month / 14) * 12;
        double year = m - 4715 - Math.floor((7.0 + month) / 10);
        double hour = (julianDateUTC - z) * 24;

        // Round the fraction of the hour to full minutes and carry over a full hour
        minutes = Math.floor(Math.round((Math.abs(hour) - Math.floor(Math.abs(hour))) * 60));
        // Example: a fraction of 0.995 hours is 59.7 minutes, which rounds to 60, so minutes
        // become 0 and the hour goes up by one. An hour that reaches 24 is rolled into the next
        // day by the lenient Calendar.
        if (minutes == 60.0) {
            minutes = 0.0;
            hour = hour + 1.0;
        }

        Calendar dateResult = Calendar.getInstance();
        dateResult.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateResult.set(Calendar.YEAR, (int)year);
        dateResult.set(Calendar.MONTH, (int)month - 1);
        dateResult.set(Calendar.DATE, (int)d);
        dateResult.set(Calendar.HOUR_OF_DAY, (int)hour);
        dateResult.set(Calendar.MINUTE, (int)minutes);
        dateResult.set(Calendar.SECOND, 0);

        return dateResult;
    }


    /**
     * time is in decimal hours on the given date: 6.75 becomes 06:45 and 6.995 becomes 07:00.
     * Minutes below 59.5 are truncated, not rounded. The input is cloned so the caller's Calendar
     * is untouched. UTC is set before the fields, so the hours are read as UTC.
     */
    public static Calendar convert2Calendar(Calendar date, double time) {
        int hours = (int)time;
        double minutes = (time - hours) * 60.0;
        if (minutes >= 59.5) {
            ++hours;
            minutes = 0.0;
        }

        Calendar newDate = (Calendar)date.clone();
        newDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        newDate.set(Calendar.HOUR_OF_DAY, hours);
        newDate.set(Calendar.MINUTE, (int)minutes);
        newDate.set(Calendar.SECOND, 0);

        return newDate;
    }


    public static Calendar convert2UTC(Calendar date) {
        // The result keeps the same instant in milliseconds, so only the field values change to
        // UTC.
        Calendar newDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        newDate.setTimeInMillis(date.getTimeInMillis());

        return newDate;
    }


    /**
     * Indices 0 and 8 both map to new moon. Only 3 and 5 have shorter variants selected by
     * bShortText. Any index outside 0 to 8 returns 0.
     */
    public static int moonPhaseIdx2StringResId(int moonphaseIdx, boolean bShortText) {
        int moonphaseResourceId = 0;
        switch (moonphaseIdx) {
            case 0:
                moonphaseResourceId = R.string.moonPhaseNewMoon;
                break;
            case 1:
                moonphaseResourceId = R.string.moonPhaseWaxingCrescent;
                break;
            case 2:
                moonphaseResourceId = R.string.moonPhaseFirstQuarterMoon;
                break;
            case 3:
                moonphaseResourceId = bShortText ? R.string.moonPhaseWaxingGibbousShort : R.string.moonPhaseWaxingGibbous;
                break;
            case 4:
                moonphaseResourceId = R.string.moonPhaseFullMoon;
                break;
            case 5:
                moonphaseResourceId = bShortText ? R.string.moonPhaseWaningGibbousShort : R.string.moonPhaseWaningGibbous;
                break;
            case 6:
                moonphaseResourceId = R.string.moonPhaseThirdQuarterMoon;
                break;
            case 7:
                moonphaseResourceId = R.string.moonPhaseWaningCrescent;
                break;
            case 8:
                moonphaseResourceId = R.string.moonPhaseNewMoon;
                break;
        }

        return moonphaseResourceId;
    }
}
