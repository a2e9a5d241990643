package com.welbelia.moonfacts.model;

import com.welbelia.moonfacts.Helpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
    /**
     * Returns "-" instead of a time when visible is false.
     */
    public static String formatTime(DateFormat format, boolean visible, Calendar date)
    {
        if (visible) {
            return Helpers.formatTime(format, date);
        } else {
            return "-";
        }
    }

    /**
     * Input is hours as a decimal. Examples: 1.5 gives "1h30m00s", and 2.2575 gives minutes 15.45,
     * seconds (int)(27+0.5)=27, so "2h15m27s".
     */
    public static String formatDayLengthString(double dayLengthDouble) {
        // format day length as 00h00m00s
        int hours = (int)dayLengthDouble;
        double fractionalHour = dayLengthDouble - hours;
        double minutes = 60 * fractionalHour;
        // Special handling of rounding before minute was split in minute and second.
        // Assume: if minute was at least 59 minutes and 59.5 seconds, that the seconds round
        // to 60 and should cause the hour field to increment. Otherwise, a display such
        // as 7h60 would be shown.
        if (minutes >= 59 + 59.5 / 60) { // check for 59 minutes and 59.5 seconds
            hours = hours + 1;
            minutes = minutes - 60;
        }
        // Seconds are rounded half-up from the fractional minute, so they can reach 60.
        int seconds = (int)(60 * (minutes - (int)minutes) + 0.5);
        if (seconds >= 60) {
            // carry-over to minutes
            minutes = minutes + 1;
            seconds = seconds - 60;
        }
        // handle wrap-around (due to rounding of minutes, see above)
        if (minutes >= 60) {
            hours = hours + 1;
            minutes = minutes - 1;
        }
        return String.format(Locale.getDefault(), "%dh%02dm%02ds", hours, (int)minutes, seconds);
    }

    /**
     * Rounds the difference to the nearest minute, with halves going away from zero. Examples:
     * 90.5 min after base gives "+1h31m", and 30 s before base gives -1 min, so "-0h01m". Under 30
     * s either way gives "+0h00m".
     */
    public static String timeOffset(Calendar date, Calendar baseDate) {
        double diffMilliSeconds = date.getTimeInMillis() - baseDate.getTimeInMillis();
        double diffSeconds = diffMilliSeconds / 1000.0;
        double diffMinutes = diffSeconds / 60.0;
        long diffMinutesLong;
        if (diffMinutes < 0) {
            diffMinutes = diffMinutes - 0.5;
        } else {
            diffMinutes = diffMinutes + 0.5;
        }
        diffMinutesLong = (long)diffMinutes;
        // The cast truncates toward zero, so hours and minutes keep the same sign. Their absolute
        // values are printed after one sign character.
        long diffHoursLong = (long)(diffMinutesLong / 60.0);
        long minutes = Math.abs(diffMinutesLong - 60 * diffHoursLong);
        return String.format(Locale.getDefault(), "%s%dh%02dm", (diffMinutesLong < 0) ? "-" : "+", Math.abs(diffHoursLong), minutes);
    }

    // Returns the current difference to GMT/UTC (taking into account timezone and DST)
    // for the given day in the provided place
    public static double getUTCDiff(Place place, Calendar date) {
        // Falls back to the device zone when the place has no timezone id (null or empty).
        TimeZone tz = TimeZone.getDefault();
        if (place.getTimezoneId() != null &&
                place.getTimezoneId().length() > 0) {
            tz = place.getTimezone();
        }
        // in order to get proper daylight savings time condition
        Calendar calendar = Calendar.getInstance(tz);
        calendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 12); // set to noon to mitigate impact of transition date
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // The offset is in hours and may be fractional: a +5:30 zone gives 5.5. A zone with raw
        // +1h and 1h DST in effect gives 2.0.
        double diff = tz.getRawOffset() / 1000.0 / 3600.0;
        if (tz.useDaylightTime() && tz.inDaylightTime(calendar.getTime())) {
            diff += tz.getDSTSavings() / 1000.0 / 3600.0;
        }
        return diff;
    }

}
