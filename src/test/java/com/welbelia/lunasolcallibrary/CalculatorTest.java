/*
 * Tests Calculator's sun results where no ordinary sunrise or sunset exists, north of the Arctic
 * Circle at both solstices. It also tests CelestialSeasons' 2025 solstice and equinox instants,
 * given as Julian days in Universal Time.
 */
package com.welbelia.lunasolcallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The rules under the sun times: polar day and night, and the seasons. */
public class CalculatorTest {

    /**
     * Builds a Calculator for noon UTC of a calendar date. The month counts from 1, and zone is
     * the offset in hours passed on to calc.
     */
    private static Calculator calc(double lat, double lon, int year, int month, int day, double zone) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        // month - 1 is needed because Calendar months start at 0. clear() beforehand leaves no
        // milliseconds of the current time in the date.
        date.set(year, month - 1, day, 12, 0, 0);
        Calculator c = new Calculator();
        c.calc(lat, lon, date, zone);
        return c;
    }

    @Test
    public void polarDayAndNight() {
        // At 69.65 N in midsummer the sun never sets. There is no sunrise, but a noon exists and
        // the day lasts the full 24 hours.
        Calculator midsummer = calc(69.65, 18.96, 2025, 6, 21, 2);
        assertEquals(CelestialObjectRiseSet.RiseSetType.AllDayAboveHorizon, midsummer.sunrisesetType());
        assertFalse(midsummer.sunriseValid());
        assertTrue(midsummer.sunnoonValid());
        assertEquals(24.0, midsummer.sunDayLength(), 0.0);

        // At the same place in midwinter the sun stays below the horizon. No noon is valid and the
        // day length is 0.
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
