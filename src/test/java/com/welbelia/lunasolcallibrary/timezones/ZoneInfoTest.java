/*
 * Checks time zones read through ZoneInfoDB from the app's assets. It compares Berlin, Sydney,
 * India and UTC against known offsets and the exact 2025 daylight time changes. It also checks
 * that every id in TimeZones.selectedTimeZones resolves and shows its own city string, and that a
 * zone keeps its rules through Base64 object serialisation. Every lookup first initialises the
 * database with the application's AssetManager.
 */
package com.welbelia.lunasolcallibrary.timezones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.lunasolcallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Zones read from tzdata.bin: offsets, daylight time changes, serialisation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoneInfoTest {

    /**
     * Milliseconds per hour, the unit of every offset compared below.
     */
    private static final long HOUR = 3600000L;
    // 2025-03-30 01:00 UTC and 2025-10-26 01:00 UTC: Central European changes of 2025.
    private static final long SPRING = 1743296400000L;
    private static final long AUTUMN = 1761440400000L;

    /**
     * Fetches the database and initialises it with the assets before each use, so every lookup
     * works on a loaded database.
     */
    private static ZoneInfoDB db() {
        ZoneInfoDB db = ZoneInfoDB.getZoneInfoDB();
        db.init(RuntimeEnvironment.getApplication().getAssets());
        return db;
    }

    @Test
    public void offsetsAndDaylightTime() {
        TimeZone berlin = db().getTimeZone("Europe/Berlin");
        assertEquals("Europe/Berlin", berlin.getID());
        assertEquals(HOUR, berlin.getRawOffset());
        // One millisecond before SPRING Berlin is still on +1 h, and at SPRING it is on +2 h;
        // AUTUMN mirrors this, which pins each change to the exact millisecond.
        assertEquals(HOUR, berlin.getOffset(SPRING - 1));
        assertEquals(2 * HOUR, berlin.getOffset(SPRING));
        assertEquals(2 * HOUR, berlin.getOffset(AUTUMN - 1));
        assertEquals(HOUR, berlin.getOffset(AUTUMN));
        assertTrue(berlin.inDaylightTime(new Date(SPRING)));
        assertTrue(berlin.useDaylightTime());

        // Local wall clock across the change: the day of 2025-03-30 has 23 hours.
        Calendar cal = Calendar.getInstance(berlin);
        cal.clear();
        cal.set(2025, Calendar.MARCH, 30, 0, 0, 0);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(23 * HOUR, cal.getTimeInMillis() - start);
        cal.set(2025, Calendar.MARCH, 30, 12, 0, 0);
        // Local noon that day is 10:00 UTC under the +2 h offset, which is SPRING (01:00 UTC) plus
        // 9 hours.
        assertEquals(SPRING + 9 * HOUR, cal.getTimeInMillis());

        TimeZone sydney = db().getTimeZone("Australia/Sydney");
        // Ninety days after SPRING is southern winter at +10 h; ninety days before is Sydney's
        // summer time at +11 h.
        assertEquals(10 * HOUR, sydney.getOffset(SPRING + 90 * 24 * HOUR));
        assertEquals(11 * HOUR, sydney.getOffset(SPRING - 90 * 24 * HOUR));
        // Spaces around the id are tolerated, and the old name Asia/Calcutta resolves. Its offset
        // is +5:30 with no daylight time.
        TimeZone calcutta = db().getTimeZone(" Asia/Calcutta ");
        assertEquals(5 * HOUR + HOUR / 2, calcutta.getOffset(SPRING));
        assertFalse(calcutta.useDaylightTime());
        assertEquals(0, db().getTimeZone("UTC ").getOffset(SPRING));
        // An id the database does not know gives null rather than a fallback zone.
        assertNull(db().getTimeZone("Mars/Olympus_Mons"));
    }

    @Test
    public void everyListedZoneIsThere() {
        for (String id : TimeZones.selectedTimeZones) {
            assertNotNull(id, db().getTimeZone(id));
        }
    }

    @Test
    public void everyListedZoneShowsItsOwnCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < TimeZones.selectedTimeZones.length; i++) {
            // The resource name is the id with slashes turned into underscores plus _CY;
            // Europe/Berlin, for example, gives Europe_Berlin_CY. The string's id is read by
            // reflection from R.string and compared with getTimeZoneCity.
            String name = TimeZones.getTimeZoneId(i).replace('/', '_') + "_CY";
            assertEquals(name, app.getString(R.string.class.getField(name).getInt(null)), TimeZones.getTimeZoneCity(i, app));
        }
    }

    @Test
    public void zoneSurvivesSerialisation() throws Exception {
        TimeZone zone = db().getTimeZone("America/New_York");
        // The zone is encoded with Base64.encodeObject and decoded back as a TimeZone. The copy
        // must keep both its id and its transition rules.
        TimeZone copy = (TimeZone) Base64.decodeToObject(Base64.encodeObject(zone), TimeZone.class);
        assertEquals("America/New_York", copy.getID());
        // New York is on -4 h at AUTUMN and on -5 h thirty days later, after its own change in
        // November. This shows the copied zone still follows the rules and not just one fixed
        // offset.
        assertEquals(-4 * HOUR, copy.getOffset(AUTUMN));
        assertEquals(-5 * HOUR, copy.getOffset(AUTUMN + 30 * 24 * HOUR));
    }
}
