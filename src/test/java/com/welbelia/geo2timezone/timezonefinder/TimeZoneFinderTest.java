package com.welbelia.geo2timezone.timezonefinder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time-zone finder on the app's quadtree, shape and id assets. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneFinderTest {

    @Test
    public void findsTheZoneOfPlaces() {
        TimeZoneFinder finder = new TimeZoneFinder(RuntimeEnvironment.getApplication());
        assertEquals("Europe/Berlin", finder.findTimeZone(52.52, 13.40));
        assertEquals("Australia/Sydney", finder.findTimeZone(-33.87, 151.21));
        assertEquals("America/New_York", finder.findTimeZone(40.71, -74.01));
        // where the shapes decide: El Paso and Ciudad Juarez across the river, Lesotho and the
        // Vatican inside other zones' outlines
        assertEquals("America/Denver", finder.findTimeZone(31.80, -106.40));
        assertEquals("America/Ciudad_Juarez", finder.findTimeZone(31.69, -106.42));
        assertEquals("Africa/Maseru", finder.findTimeZone(-29.6, 28.2));
        assertEquals("Africa/Johannesburg", finder.findTimeZone(-29.12, 26.21));
        assertEquals("Europe/Vatican", finder.findTimeZone(41.9029, 12.4534));
        assertEquals("Europe/Rome", finder.findTimeZone(41.89, 12.49));
        // off the coasts, in no outline, the nearest edge decides: Chagos (UTC+6), not the Maldives north of the equator
        assertEquals("Indian/Chagos", finder.findTimeZone(-5.5, 73.0));
        // open ocean holds no zone
        assertEquals("", finder.findTimeZone(-40.0, -130.0));
    }
}
