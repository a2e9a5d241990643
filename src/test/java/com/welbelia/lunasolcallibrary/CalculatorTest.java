package com.welbelia.lunasolcallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** Sun and moon of a day through Calculator, against almanac times (local clock, minutes). */
public class CalculatorTest {

    private static Calculator calc(double lat, double lon, int year, int month, int day, double zone) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(year, month - 1, day, 12, 0, 0);
        Calculator c = new Calculator();
        c.calc(lat, lon, date, zone);
        return c;
    }

    private static void assertClock(String what, int hour, int minute, double utHours, double zone) {
        double local = (utHours + zone + 24.0) % 24.0;
        assertEquals(what, hour * 60 + minute, local * 60.0, 2.0);
    }

    @Test
    public void sunAndMoonAgreeWithAlmanac() {
        Calculator berlin = calc(52.52, 13.405, 2025, 6, 21, 2);
        assertClock("Berlin sunrise", 4, 43, berlin.sunrise(), 2);
        assertClock("Berlin sunset", 21, 33, berlin.sunset(), 2);
        assertClock("Berlin moonrise", 1, 37, berlin.moonrise(), 2);
        assertClock("Berlin moonset", 16, 59, berlin.moonset(), 2);
        assertClock("Berlin moon transit", 9, 6, berlin.moonnoon(), 2);
        assertEquals("waning crescent", 7, berlin.moonphaseIdx());
        assertEquals(22, berlin.moonPercentage(), 2);
        assertEquals(152.03e6, berlin.sunDistance(), 0.05e6);

        Calculator sydney = calc(-33.8688, 151.2093, 2025, 6, 21, 10);
        assertClock("Sydney sunrise", 7, 0, sydney.sunrise(), 10);
        assertClock("Sydney sunset", 16, 54, sydney.sunset(), 10);
        assertClock("Sydney moonrise", 1, 56, sydney.moonrise(), 10);
        assertClock("Sydney moonset", 13, 5, sydney.moonset(), 10);

        // Full moon of the lunar eclipse; on the day the clocks changed, the day is shorter.
        Calculator full = calc(52.52, 13.405, 2025, 9, 7, 2);
        assertEquals("full", 4, full.moonphaseIdx());
        assertEquals(14.0, full.moonAge(), 1.0);
        Calculator dst = calc(52.52, 13.405, 2025, 3, 30, 2);
        assertClock("Berlin sunrise on DST day", 6, 45, dst.sunrise(), 2);
        assertClock("Berlin sunset on DST day", 19, 37, dst.sunset(), 2);
    }

    @Test
    public void polarDayAndNight() {
        Calculator midsummer = calc(69.65, 18.96, 2025, 6, 21, 2);
        assertEquals(CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon, midsummer.sunrisesetType());
        assertFalse(midsummer.sunriseValid());
        assertTrue(midsummer.sunnoonValid());
        assertEquals(24.0, midsummer.sunDayLength(), 0.0);

        Calculator midwinter = calc(69.65, 18.96, 2025, 12, 21, 1);
        assertEquals(CelestialObjectRiseSet.RiseSetType.AllDayBelowHorizon, midwinter.sunrisesetType());
        assertFalse(midwinter.sunnoonValid());
        assertEquals(0.0, midwinter.sunDayLength(), 0.0);
        // The sun stays within 6 degrees below the horizon: civil twilight at noon.
        assertTrue(midwinter.civilTwilightValid());
    }

    @Test
    public void seasonsAsUniversalJulianDays() {
        // 2025-06-21 02:42 UT and 2025-12-21 15:03 UT.
        assertEquals(2460847.5 + (2 * 60 + 42) / 1440.0, CelestialSeasons.calcJuneSolstice(2025), 1.5 / 1440.0);
        assertEquals(2461030.5 + (15 * 60 + 3) / 1440.0, CelestialSeasons.calcDecemberSolstice(2025), 1.5 / 1440.0);
        assertEquals(2460754.5 + (9 * 60 + 1) / 1440.0, CelestialSeasons.calcMarchEquinox(2025), 1.5 / 1440.0);
        assertEquals(2460940.5 + (18 * 60 + 19) / 1440.0, CelestialSeasons.calcSeptemberEquinox(2025), 1.5 / 1440.0);
    }
}
