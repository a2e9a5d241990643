/*
 * Drives the map screen from the main screen to its toggles, through the app's shared DataModel. A
 * Berlin place is set first. The map is opened twice: once from the menu item and once from the
 * map button. MapActivity is built from the button's intent, so its MapFragment draws the lines
 * and marker from that place. A long press on a new point is delivered with AsyncTasks run inline,
 * so the place and the shown values change before the asserts read them. The test ends by clicking
 * the map-type, sun/moon and favourite toggles.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.Place;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashSet;
import java.util.Set;

/** The map screen on the Maps stand-in, opened from the main menu or the overview of the free version. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void linesFromThePlaceTogglesStarAndLongPress() {
        MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
        MainActivity main = Host.startWithConsent();
        DataModel data = app.getData();
        Place berlin = Host.place("Berlin", 52.52, 13.40, "Europe/Berlin");
        berlin.setCity("Berlin");
        data.setPlace(berlin);
        data.setCurrentLocationSource(LocationSource.LOCATION_COORDS);

        assertTrue(shadowOf(main).clickMenuItem(R.id.mymap));
        // getNextStartedActivity takes the intent off Robolectric's queue, so the later call reads
        // only the intent started by the map button.
        assertEquals(MapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.OpenMapButton).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // the main screen goes to the background, as on a device
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The activity is built from the button's intent, not a bare one, so any extras the main
        // screen put in it reach MapActivity.
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        Host.idle();
        MapFragment fragment = (MapFragment) mapActivity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        GoogleMap map = fragment.getGoogleMap();
        assertNotNull(map);

        // rise, set, noon and now, each from the place
        Set<Integer> colours = new HashSet<>();
        // Every line must start at the place's latitude 52.52 to within 1e-9, so a line drawn from
        // any other origin fails.
        for (Polyline line : map.getPolylines()) {
            colours.add(line.getColor());
            assertEquals(52.52, line.getPoints().get(0).latitude, 1e-9);
        }
        // Only the rise and now colours are looked up in the set, and its size is not checked.
        assertEquals(4, map.getPolylines().size());
        assertTrue(colours.contains(app.getResources().getColor(R.color.rise)));
        assertTrue(colours.contains(app.getResources().getColor(R.color.now)));
        // The first marker stands on the current place.
        assertEquals(52.52, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // Read before the long press, so that a different value afterwards shows the new place's
        // figures were computed.
        String noonAltitude = ((TextView) mapActivity.findViewById(R.id.MapNoonAltitudeValue)).getText().toString();
        // the lookup runs at once; Robolectric's Geocoder finds no address, so Berlin's names go
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The press at 48.85, 2.35 goes through the listener the screen registered on the map.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(48.85, 2.35));
        Host.idle();
        // With no address found, city and name become empty strings; Berlin's names are not kept.
        assertEquals("", data.getPlace().getCity());
        assertEquals("", data.getPlace().getName());
        // the times and altitudes shown are the new place's at once
        assertNotEquals(noonAltitude, ((TextView) mapActivity.findViewById(R.id.MapNoonAltitudeValue)).getText().toString());
        // Both the first marker and the first line now start at the pressed latitude.
        assertEquals(48.85, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(48.85, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
        // The selected-location text is filled even though the place has no name.
        assertFalse(((TextView) mapActivity.findViewById(R.id.selectedLocationValue)).getText().toString().isEmpty());

        // a time dragged to stays while the minutes pass
        Host.assertDraggedTimeStays(mapActivity);

        mapActivity.findViewById(R.id.MapTypeToggle).performClick();
        // 2 is GoogleMap.MAP_TYPE_SATELLITE, the value expected after one click of the toggle.
        assertEquals(2, map.getMapType());
        mapActivity.findViewById(R.id.SunMoonToggle).performClick();
        assertFalse(fragment.isShowSunInfo());
        mapActivity.findViewById(R.id.FavoriteStar).performClick();
        // The star marks the place the long press made current.
        assertTrue(data.isCurrentPlaceFavorite());
    }
}
