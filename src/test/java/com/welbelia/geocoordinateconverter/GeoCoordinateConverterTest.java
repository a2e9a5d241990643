/*
 * Tests GeoCoordinateConverter both ways between latitude/longitude and UTM or MGRS text, in the
 * northern-western and southern-eastern hemispheres. It also checks that malformed text and
 * positions outside MGRS coverage raise IllegalArgumentException.
 */
package com.welbelia.geocoordinateconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GeoCoordinateConverterTest {
    private final GeoCoordinateConverter converter = new GeoCoordinateConverter();

    @Test
    public void utmAndMgrsRoundTrip() {
        // A point in New York is read from UTM. Converting it back must give the identical UTM
        // text and an MGRS reference with five easting and five northing digits.
        double[] latLon = converter.utm2LatLon("18 T 587650 4524145");
        assertEquals(40.86368, latLon[0], 1e-5);
        assertEquals(-73.95996, latLon[1], 1e-5);
        assertEquals("18 T 587650 4524145", converter.latLon2UTM(latLon[0], latLon[1]));
        assertEquals("18TWL8765024145", converter.latLon2MGRS(latLon[0], latLon[1]));

        latLon = converter.mgrs2LatLon("18TWL8765024145");
        assertEquals(40.86368, latLon[0], 1e-5);
        assertEquals(-73.95996, latLon[1], 1e-5);

        // southern and eastern: Sydney; a 100 m reference gives the corner of its square
        assertEquals("56 H 334436 6250816", converter.latLon2UTM(-33.87, 151.21));
        assertEquals("56HLH3443650816", converter.latLon2MGRS(-33.87, 151.21));
        // Three digits per axis name a 100 m square, so the result may lie up to that far from
        // Sydney's point; hence the looser 1e-4 degree tolerance.
        latLon = converter.mgrs2LatLon("56HLH344508");
        assertEquals(-33.8701, latLon[0], 1e-4);
        assertEquals(151.2096, latLon[1], 1e-4);
        latLon = converter.utm2LatLon("56 H 334436 6250816");
        assertEquals(-33.87, latLon[0], 1e-5);
        assertEquals(151.21, latLon[1], 1e-5);
    }

    @Test
    public void refusesPolarPositionsAndBadText() {
        // Each text is faulty in one way: a missing northing, a square letter pair the parser
        // refuses, an odd number of digits, or zone 61 beyond the 60 UTM zones. Texts with a space
        // go to the UTM parser, the others to MGRS.
        String[] bad = {"18 T 587650", "18TAL8765024145", "18TWL876502414", "61 T 587650 4524145"};
        for (String text : bad) {
            try {
                if (text.contains(" ")) converter.utm2LatLon(text); else converter.mgrs2LatLon(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Latitude 85 lies north of the band that MGRS covers with UTM zones, so the
            // conversion must refuse it.
            converter.latLon2MGRS(85.0, 10.0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
