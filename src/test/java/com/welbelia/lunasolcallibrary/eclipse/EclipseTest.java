package com.welbelia.lunasolcallibrary.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Calendar;
import java.util.TimeZone;

/** Next eclipses seen from a place, through the calculators and the element databases in assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EclipseTest {

    /** The device's part: free space where the databases are copied to. */
    @Before
    public void freeSpace() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile(), 100000, 100000, 100000);
    }

    private static Calendar utc(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month - 1, day, 12, 0, 0);
        return cal;
    }

    private static void assertUtc(String expected, Calendar cal, int toleranceMinutes) {
        Calendar want = utc(2000, 1, 1);
        String[] p = expected.split("[- :]");
        want.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]), 0);
        assertEquals(expected, want.getTimeInMillis() / 60000.0, cal.getTimeInMillis() / 60000.0, toleranceMinutes);
    }

    /** A solar calculator on the element database in assets, ready as the app uses it. */
    private static SolarEclipseCalculator solarCalculator() {
        SolarEclipseCalculator calc = new SolarEclipseCalculator(RuntimeEnvironment.getApplication());
        calc.init();
        return calc;
    }

    @Test
    public void lunarEclipsesSeenFromThePlace() {
        LunarEclipseCalculator calc = new LunarEclipseCalculator(RuntimeEnvironment.getApplication());
        calc.init();
        // Berlin: the moon rises during totality of 2025-09-07.
        LunarEclipse berlin = calc.getNextEvent(52.52, 13.405, utc(2025, 9, 6), LunarEclipse.Type.TOTAL);
        assertNotNull(berlin);
        assertUtc("2025-09-07 18:11", berlin.getMid(), 2);
        assertUtc("2025-09-07 17:30", berlin.getTotalBegin(), 2);
        assertUtc("2025-09-07 18:53", berlin.getTotalEnd(), 2);
        // 2026-03-03 happens while the moon is below Berlin's horizon, but it is seen in Los Angeles.
        LunarEclipse next = calc.getNextEvent(52.52, 13.405, utc(2025, 9, 8), LunarEclipse.Type.TOTAL);
        assertEquals(2028, next.getMid().get(Calendar.YEAR));
        LunarEclipse la = calc.getNextEvent(34.05, -118.24, utc(2025, 9, 8), LunarEclipse.Type.TOTAL);
        assertUtc("2026-03-03 11:34", la.getMid(), 2);
        assertEquals(LunarEclipse.Type.PARTIAL, calc.getNextEvent(52.52, 13.405, utc(2026, 3, 4), null).getType());
        // The maximum at 16:52:34 is rounded to the minute like the contacts.
        assertEquals(53, calc.getNextEvent(52.52, 13.405, utc(2028, 12, 1), LunarEclipse.Type.TOTAL).getMid().get(Calendar.MINUTE));
    }

    @Test
    public void solarEclipseOf2026SeenFromSpain() {
        SolarEclipseCalculator calc = solarCalculator();
        // The annular eclipse of 2026-02-17 is seen only from Antarctica. Madrid's centre lies
        // just south of the path of totality: 99.9 % at sunset.
        SolarEclipse madrid = calc.getNextEvent(40.4168, -3.7038, utc(2026, 1, 1), null);
        assertNotNull(madrid);
        assertUtc("2026-08-12 18:32", madrid.getMaximumEclipse(), 2);
        assertUtc("2026-08-12 17:36", madrid.getPartialBegin(), 2);
        assertEquals(0.999, madrid.getMagnitude(), 0.002);
        assertEquals(SolarEclipse.Type.PARTIAL, madrid.getType());

        calc = solarCalculator();
        SolarEclipse zaragoza = calc.getNextEvent(41.65, -0.88, utc(2026, 8, 11), SolarEclipse.Type.TOTAL);
        assertUtc("2026-08-12 18:28", zaragoza.getTotalBegin(), 1);
        assertUtc("2026-08-12 18:30", zaragoza.getTotalEnd(), 1);
    }

    @Test
    public void solarEclipseAfterMidnightUtc() {
        SolarEclipseCalculator calc = solarCalculator();
        // Los Angeles saw 2012-05-20's eclipse in the evening, which is the next day in UTC.
        SolarEclipse la = calc.getNextEvent(34.05, -118.24, utc(2012, 5, 1), null);
        assertUtc("2012-05-21 01:38", la.getMaximumEclipse(), 2);
        assertUtc("2012-05-21 00:25", la.getPartialBegin(), 2);
    }

    @Test
    public void solarCalculatorAskedAgain() {
        SolarEclipseCalculator calc = solarCalculator();
        // Sydney sees 2025-09-21's eclipse from sunrise; the next one still begins before its maximum.
        calc.getNextEvent(-33.87, 151.21, utc(2025, 9, 1), null);
        assertUtc("2028-07-22 02:40", calc.getNextEvent(-33.87, 151.21, utc(2025, 9, 23), null).getPartialBegin(), 2);

        calc = solarCalculator();
        // Palma sees the sun set during 2028-01-26's annular phase; the next eclipse still ends.
        calc.getNextEvent(39.57, 2.65, utc(2028, 1, 1), SolarEclipse.Type.ANNULAR);
        assertUtc("2030-06-01 06:06", calc.getNextEvent(39.57, 2.65, utc(2028, 1, 28), null).getPartialEnd(), 2);
    }
}
