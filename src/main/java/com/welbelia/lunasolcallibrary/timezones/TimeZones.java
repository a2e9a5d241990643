/*
 * Keeps a fixed list of zone IDs and, at matching positions, the string resources for their city
 * names. It also formats a zone's offset at a given instant as text such as "GMT-04:00 Eastern
 * Daylight Time". Callers first turn an ID into a position with getTzIdx, then pass that position
 * to getTimeZoneId or getTimeZoneCity. getOffset works out the offset in seconds and hands it to
 * formatOffset, which appends the name chosen by getName.
 */
package com.welbelia.lunasolcallibrary.timezones;

import android.content.Context;

import com.welbelia.lunasolcallibrary.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZones {
    /**
     * The position of each ID is the index that getTzIdx returns and that getTimeZoneCity looks
     * up. Adding, removing or reordering an entry needs the same change in
     * selectedTimeZoneCityResId, or names will pair with the wrong zone.
     */
    public static final String[] selectedTimeZones = {
            "Pacific/Midway",
            "Pacific/Honolulu",
            "America/Anchorage",
            "America/Los_Angeles",
            "America/Tijuana",
            "America/Phoenix",
            "America/Denver",
            "America/Chihuahua",
            "America/Guatemala",
            "America/Tegucigalpa",
            "America/Mexico_City",
            "America/Regina",
            "America/Chicago",
            "America/Bogota",
            "America/New_York",
            "America/Detroit",
            "America/Caracas",
            "America/Puerto_Rico",
            "America/Manaus",
            "America/St_Johns",
            "America/Santiago",
            "America/Recife",
            "America/Argentina/Buenos_Aires",
            "America/Montevideo",
            "America/Godthab",
            "Atlantic/South_Georgia",
            "Atlantic/Azores",
            "Atlantic/Cape_Verde",
            "GMT",
            "Africa/Casablanca",
            "Europe/London",
            "Africa/Lagos",
            "Africa/Windhoek",
            "Europe/Amsterdam",
            "Europe/Belgrade",
            "Europe/Brussels",
            "Europe/Sarajevo",
            "Asia/Amman",
            "Europe/Athens",
            "Asia/Beirut",
            "Africa/Cairo",
            "Europe/Helsinki",
            "Asia/Jerusalem",
            "Europe/Minsk",
            "Africa/Harare",
            "Asia/Baghdad",
            "Europe/Moscow",
            "Asia/Kuwait",
            "Africa/Nairobi",
            "Asia/Tehran",
            "Asia/Tbilisi",
            "Asia/Baku",
            "Asia/Yerevan",
            "Asia/Dubai",
            "Asia/Kabul",
            "Asia/Karachi",
            "Asia/Oral",
            "Asia/Yekaterinburg",
            "Asia/Calcutta",
            "Asia/Colombo",
            "Asia/Katmandu",
            "Asia/Thimphu",
            "Asia/Rangoon",
            "Asia/Krasnoyarsk",
            "Asia/Bangkok",
            "Asia/Shanghai",
            "Asia/Hong_Kong",
            "Asia/Irkutsk",
            "Asia/Kuala_Lumpur",
            "Australia/Perth",
            "Asia/Taipei",
            "Asia/Seoul",
            "Asia/Tokyo",
            "Asia/Yakutsk",
            "Australia/Darwin",
            "Australia/Brisbane",
            "Asia/Vladivostok",
            "Pacific/Guam",
            "Australia/Adelaide",
            "Australia/Hobart",
            "Australia/Sydney",
            "Asia/Magadan",
            "Pacific/Majuro",
            "Pacific/Fiji",
            "Pacific/Auckland",
            "Pacific/Tongatapu"
    };

    /**
     * This array runs parallel to selectedTimeZones: entry i holds the city name for zone i. Both
     * arrays must keep the same length and order.
     */
    private static final int[] selectedTimeZoneCityResId = {
            R.string.Pacific_Midway_CY,
            R.string.Pacific_Honolulu_CY,
            R.string.America_Anchorage_CY,
            R.string.America_Los_Angeles_CY,
            R.string.America_Tijuana_CY,
            R.string.America_Phoenix_CY,
            R.string.America_Denver_CY,
            R.string.America_Chihuahua_CY,
            R.string.America_Guatemala_CY,
            R.string.America_Tegucigalpa_CY,
            R.string.America_Mexico_City_CY,
            R.string.America_Regina_CY,
            R.string.America_Chicago_CY,
            R.string.America_Bogota_CY,
            R.string.America_New_York_CY,
            R.string.America_Detroit_CY,
            R.string.America_Caracas_CY,
            R.string.America_Puerto_Rico_CY,
            R.string.America_Manaus_CY,
            R.string.America_St_Johns_CY,
            R.string.America_Santiago_CY,
            R.string.America_Recife_CY,
            R.string.America_Argentina_Buenos_Aires_CY,
            R.string.America_Montevideo_CY,
            R.string.America_Godthab_CY,
            R.string.Atlantic_South_Georgia_CY,
            R.string.Atlantic_Azores_CY,
            R.string.Atlantic_Cape_Verde_CY,
            R.string.GMT_CY,
            R.string.Africa_Casablanca_CY,
            R.string.Europe_London_CY,
            R.string.Africa_Lagos_CY,
            R.string.Africa_Windhoek_CY,
            R.string.Europe_Amsterdam_CY,
            R.string.Europe_Belgrade_CY,
            R.string.Europe_Brussels_CY,
            R.string.Europe_Sarajevo_CY,
            R.string.Asia_Amman_CY,
            R.string.Europe_Athens_CY,
            R.string.Asia_Beirut_CY,
            R.string.Africa_Cairo_CY,
            R.string.Europe_Helsinki_CY,
            R.string.Asia_Jerusalem_CY,
            R.string.Europe_Minsk_CY,
            R.string.Africa_Harare_CY,
            R.string.Asia_Baghdad_CY,
            R.string.Europe_Moscow_CY,
            R.string.Asia_Kuwait_CY,
            R.string.Africa_Nairobi_CY,
            R.string.Asia_Tehran_CY,
            R.string.Asia_Tbilisi_CY,
            R.string.Asia_Baku_CY,
            R.string.Asia_Yerevan_CY,
            R.string.Asia_Dubai_CY,
            R.string.Asia_Kabul_CY,
            R.string.Asia_Karachi_CY,
            R.string.Asia_Oral_CY,
            R.string.Asia_Yekaterinburg_CY,
            R.string.Asia_Calcutta_CY,
            R.string.Asia_Colombo_CY,
            R.string.Asia_Katmandu_CY,
            R.string.Asia_Thimphu_CY,
            R.string.Asia_Rangoon_CY,
            R.string.Asia_Krasnoyarsk_CY,
            R.string.Asia_Bangkok_CY,
            R.string.Asia_Shanghai_CY,
            R.string.Asia_Hong_Kong_CY,
            R.string.Asia_Irkutsk_CY,
            R.string.Asia_Kuala_Lumpur_CY,
            R.string.Australia_Perth_CY,
            R.string.Asia_Taipei_CY,
            R.string.Asia_Seoul_CY,
            R.string.Asia_Tokyo_CY,
            R.string.Asia_Yakutsk_CY,
            R.string.Australia_Darwin_CY,
            R.string.Australia_Brisbane_CY,
            R.string.Asia_Vladivostok_CY,
            R.string.Pacific_Guam_CY,
            R.string.Australia_Adelaide_CY,
            R.string.Australia_Hobart_CY,
            R.string.Australia_Sydney_CY,
            R.string.Asia_Magadan_CY,
            R.string.Pacific_Majuro_CY,
            R.string.Pacific_Fiji_CY,
            R.string.Pacific_Auckland_CY,
            R.string.Pacific_Tongatapu_CY
    };

    /**
     * Matches case-insensitively and returns the position of the first entry equal to tzId, or -1
     * for null or unknown IDs. "Europe/Berlin" is not in the list, so it is mapped to the position of
     * "Europe/Amsterdam".
     */
    public static int getTzIdx(String tzId) {
        // i tracks the position of the entry being compared, so it equals the match's index when
        // the loop returns.
        int i = 0;

        if (tzId != null) {
            // Both sides are lowercased before comparing, so "ASIA/TOKYO" still finds
            // "Asia/Tokyo".
            tzId = tzId.toLowerCase();
            if (tzId.compareTo("europe/berlin") == 0)
                tzId = "europe/amsterdam";
            for (String tz: selectedTimeZones) {
                // The scan is linear and returns the first equal entry, so a duplicate ID later in
                // the list could never be returned.
                if (tz.toLowerCase().compareTo(tzId) == 0)
                    return i;
                i++;
            }
        }
        // This is reached both for a null tzId and for an ID with no match, so callers cannot tell
        // the two cases apart.
        return -1;
    }

    /**
     * There is no bounds check, so a -1 from getTzIdx throws ArrayIndexOutOfBoundsException here;
     * callers must test for -1 first.
     */
    public static String getTimeZoneId(int tzIdx) {
        return selectedTimeZones[tzIdx];
    }

    /**
     * The index goes through the same unchecked lookup as getTimeZoneId. Context resolves the
     * resource, so the name follows the app's current language.
     */
    public static String getTimeZoneCity(int tzIdx, Context context) {
        return context.getString(selectedTimeZoneCityResId[tzIdx]);
    }

    /**
     * TimeZone.getOffset gives the full offset at that instant, daylight saving included, in
     * milliseconds; dividing by 1000 gives seconds. For example, New York in July gives -14400000
     * ms, which becomes -14400 s.
     */
    public static String getOffset(TimeZone tz, Calendar date){
        return formatOffset(date, tz.getOffset(date.getTimeInMillis())/1000, tz);
    }

    private static String formatOffset(Calendar dateToCompare, int offset, TimeZone tz) {
        // Integer division truncates toward zero, so hours and minutes keep the sign of offset.
        // For -12600 s, gmtHour is -3 and gmtMin is (-12600 + 10800) / 60 = -30; taking absolute
        // values prints "GMT-03:30". The sign comes from offset itself, so -1800 s still shows "-"
        // even though gmtHour is 0.
        int gmtHour = offset/3600;
        int gmtMin = (offset-(gmtHour * 3600))/60;
        String gmtSign = offset < 0 ? "-" : "+";
        // Digits are formatted with the default locale, and the zone name from getName is appended
        // after a space.
        return String.format(Locale.getDefault(),
                             "GMT%s%02d:%02d %s",
                              gmtSign, Math.abs(gmtHour), Math.abs(gmtMin),
                              getName(dateToCompare, tz)
                            );
    }

    private static String getName(Calendar dateToCompare, TimeZone tz) {
        // The daylight or standard long name is picked by whether daylight time applies at
        // dateToCompare, not at the current time.
        String displayName = tz.getDisplayName(tz.inDaylightTime(dateToCompare.getTime()), TimeZone.LONG);
        // A name starting with "GMT" means the default locale had no proper name and fell back to
        // an offset string, so the English name is tried instead. That English result is returned
        // without a second check.
        if (displayName.startsWith("GMT"))
            displayName = tz.getDisplayName(tz.inDaylightTime(dateToCompare.getTime()),
                                            TimeZone.LONG,
                                            Locale.ENGLISH);
        return displayName;
    }
    
}
