/*
 * Tests the Add place activity that the Places tab's Add button opens, with Berlin made the
 * current place beforehand. It drives the pager's three pages: a search by city name or airport
 * code, a long press on the map, and coordinate entry in DMS, degrees with decimal minutes,
 * decimal degrees, UTM and MGRS. An accepted entry must become the current place, be a favourite
 * and carry the time zone of its position. page() switches the pager and finds the page's fragment
 * by its tag, and Host.idle() runs between steps before views are read.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.GeoCoordinateFormatter.Format;
import com.welbelia.moonfacts.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Add place, opened with the Places tab's Add button: search, map and coordinates pages. */
@RunWith(RobolectricTestRunner.class)
public class AddPlaceTest {

    /**
     * app.getData() gives the DataModel, which each test reads after adding to see which place was
     * chosen.
     */
    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private DataModel data;
    private AddPlaceActivity addPlace;

    @Before
    public void openFromThePlacesTab() throws Exception {
        MainActivity main = Host.startWithConsent();
        data = app.getData();
        Host.makeCurrent(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        main.showPlaces();
        Host.idle();
        Host.forgetStarted();
        main.findViewById(R.id.addButton).performClick();
        // The intent recorded from the Add button is started through Host and cast, so any other
        // activity started first fails the setup.
        addPlace = (AddPlaceActivity) Host.start(shadowOf(app).getNextStartedActivity());
    }

    private UpdateableFragment page(int position) {
        // Setting the item and then idling lets the pager create the page. The tag
        // android:switcher:<pagerId>:<position> is the name FragmentPagerAdapter gives its
        // fragments.
        ViewPager pager = addPlace.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        Host.idle();
        return (UpdateableFragment) addPlace.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** Types into the search field and returns the rows shown, each "line 1 | line 2". */
    private List<String> search(String text) {
        ((EditText) addPlace.findViewById(R.id.searchString)).setText(text);
        Host.idle();
        // Only the RecyclerView's laid-out children are read, so results below the visible rows
        // are not part of the list returned.
        RecyclerView list = addPlace.findViewById(R.id.resultList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textLine1)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textLine2)).getText());
        }
        return rows;
    }

    private void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * A place counts as added when it is the current place, lies within 1e-4 degrees of the
     * expected position, has the expected zone id and is among the favourites.
     */
    private void assertPlace(double latitude, double longitude, String zone) {
        Place place = data.getPlace();
        assertEquals(latitude, place.getLatitude(), 1e-4);
        assertEquals(longitude, place.getLongitude(), 1e-4);
        assertEquals(zone, place.getTimezone().getID());
        assertTrue(data.isPlaceFavorite(place));
    }

    @Test
    public void searchListsAirportsAndCitiesAndPicksOne() {
        // The first tab is the search page, labelled with the search string in upper case.
        assertEquals(app.getString(R.string.searchCity).toUpperCase(), addPlace.getSupportActionBar().getTabAt(0).getText().toString());

        // A three-letter text matches an airport code first. Line one shows the IATA and ICAO
        // codes, and line two shows the airport, city and country.
        List<String> rows = search("FRA");
        assertEquals("FRA / EDDF | Frankfurt Airport, Frankfurt am Main, Germany", rows.get(0));

        // A text that matches nothing leaves the list empty and sets the result count to 0.
        assertTrue(search("QQX").isEmpty());
        assertEquals(app.getString(R.string.searchResultCount, 0), ((TextView) addPlace.findViewById(R.id.resultCount)).getText().toString());

        // "Ber" matches several cities, including Berlin and Bern. Picking Berlin closes the
        // activity and stores the city's own coordinates, 52.52444 and 13.41056, rather than the
        // current place's 52.52 and 13.40.
        rows = search("Ber");
        assertTrue(rows.toString(), rows.contains("Berlin | Germany"));
        assertTrue(rows.toString(), rows.contains("Bern | Switzerland"));
        RecyclerView list = addPlace.findViewById(R.id.resultList);
        list.getChildAt(rows.indexOf("Berlin | Germany")).performClick();

        assertTrue(addPlace.isFinishing());
        assertEquals("Berlin", data.getPlace().getName());
        assertEquals("Germany", data.getPlace().getCountry());
        assertPlace(52.52444, 13.41056, "Europe/Berlin");
    }

    @Test
    public void coordinatesInEachFormatAddThePlace() {
        // The same root view serves every format. updateFields after each setGeoCoordFormat shows
        // that format's own fields, and the one add button reads them.
        View root = page(2).getView();
        View add = root.findViewById(R.id.addPlaceButton);

        data.setGeoCoordFormat(Format.DMS);
        page(2).updateFields();
        // 33 52 10 S gives 33 + 52/60 + 10/3600 = 33.86944, negative for south, and a lower-case s
        // is accepted. 151 12 36 E gives 151 + 0.2 + 0.01 = 151.21.
        type(root, R.id.latitudeDegreesEntry, "33");
        type(root, R.id.latitudeMinutesEntry, "52");
        type(root, R.id.latitudeSecondsEntry, "10");
        type(root, R.id.latitudeDirectionEntry, "s");
        type(root, R.id.longitudeDegreesEntry, "151");
        type(root, R.id.longitudeMinutesEntry, "12");
        type(root, R.id.longitudeSecondsEntry, "36");
        type(root, R.id.longitudeDirectionEntry, "E");
        type(root, R.id.placeNameEntry, "Sydney");
        add.performClick();
        assertPlace(-33.86944, 151.21, "Australia/Sydney");
        assertEquals("Sydney", data.getPlace().getName());
        assertTrue(addPlace.isFinishing());

        data.setGeoCoordFormat(Format.MinDec);
        page(2).updateFields();
        // 34 36.2 S gives 34 + 36.2/60 = 34.60333, and 58 22.9 W gives 58 + 22.9/60 = 58.38167,
        // both negative.
        type(root, R.id.latitudeDegreesEntryMinDec, "34");
        type(root, R.id.latitudeMinutesEntryMinDec, "36.2");
        type(root, R.id.latitudeDirectionEntryMinDec, "S");
        type(root, R.id.longitudeDegreesEntryMinDec, "58");
        type(root, R.id.longitudeMinutesEntryMinDec, "22.9");
        type(root, R.id.longitudeDirectionEntryMinDec, "W");
        add.performClick();
        assertPlace(-34.60333, -58.38167, "America/Argentina/Buenos_Aires");

        data.setGeoCoordFormat(Format.DegDec);
        page(2).updateFields();
        type(root, R.id.latitudeDegreesEntryDegDec, "40.7128");
        type(root, R.id.latitudeDirectionEntryDegDec, "N");
        type(root, R.id.longitudeDegreesEntryDegDec, "74.006");
        type(root, R.id.longitudeDirectionEntryDegDec, "X");
        add.performClick();
        // a direction that is neither east nor west reads as west
        assertEquals("W", ((EditText) root.findViewById(R.id.longitudeDirectionEntryDegDec)).getText().toString());
        assertPlace(40.7128, -74.006, "America/New_York");

        data.setGeoCoordFormat(Format.UTM);
        page(2).updateFields();
        assertEquals(app.getString(R.string.geoCoordFormatUTMLabel), ((TextView) root.findViewById(R.id.geoCoordUTMMGRSLabel)).getText().toString());
        // Uses the same UTM text as GeoCoordinateConverterTest, so the place must come out at that
        // test's New York position.
        type(root, R.id.geoCoordUTMMGRSValue, "18 T 587650 4524145");
        add.performClick();
        assertPlace(40.86368, -73.95996, "America/New_York");

        data.setGeoCoordFormat(Format.MGRS);
        page(2).updateFields();
        // An MGRS reference in zone 33 that must resolve to Berlin's 52.52, 13.40 and its zone.
        type(root, R.id.geoCoordUTMMGRSValue, "33UUU9144020080");
        add.performClick();
        assertPlace(52.52, 13.40, "Europe/Berlin");
        assertEquals(5, data.getFavoritePlaces().size());
    }

    @Test
    public void badCoordinatesAreRefusedAsTheFormSays() {
        View root = page(2).getView();
        View add = root.findViewById(R.id.addPlaceButton);
        TextView hint = root.findViewById(R.id.geoCoordHint);

        // text that is no UTM position: error shown, nothing added
        data.setGeoCoordFormat(Format.UTM);
        page(2).updateFields();
        // Text with no northing digits is refused. The hint shows the format error, the activity
        // stays open and no favourite is added.
        type(root, R.id.geoCoordUTMMGRSValue, "18 T north");
        add.performClick();
        assertEquals(app.getString(R.string.geoCoordFormatError), hint.getText().toString());
        assertFalse(addPlace.isFinishing());
        assertEquals(0, data.getFavoritePlaces().size());

        // out of range and empty numbers count as 0
        data.setGeoCoordFormat(Format.DegDec);
        page(2).updateFields();
        // A latitude of 95 and an empty longitude do not show the format error, and the place is
        // stored at 0, 0.
        type(root, R.id.latitudeDegreesEntryDegDec, "95");
        type(root, R.id.longitudeDegreesEntryDegDec, "");
        add.performClick();
        assertEquals("", hint.getText().toString());
        assertEquals(0.0, data.getPlace().getLatitude(), 0);
        assertEquals(0.0, data.getPlace().getLongitude(), 0);
    }

    @Test
    public void minDecPanelShowsASouthWesternPlaceAsItIs() {
        // The current place lies south and west of zero. With 48.25 S the minutes field shows 15,
        // that is 0.25 × 60, and adding it without edits must give back -48.25 and -58.5
        // unchanged.
        Place place = new Place();
        place.setLatitude(-48.25);
        place.setLongitude(-58.5);
        data.setPlace(place);
        data.setGeoCoordFormat(Format.MinDec);
        // The activity is built again so that its fields are filled from this place and the MinDec
        // format.
        addPlace = (AddPlaceActivity) Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        View root = page(2).getView();
        assertEquals("15", ((EditText) root.findViewById(R.id.latitudeMinutesEntryMinDec)).getText().toString());
        root.findViewById(R.id.addPlaceButton).performClick();
        assertEquals(-48.25, data.getPlace().getLatitude(), 1e-9);
        assertEquals(-58.5, data.getPlace().getLongitude(), 1e-9);
    }

    @Test
    public void longPressOnTheMapAddsThePlaceInItsZone() {
        UpdateableFragment mapPage = page(1);
        assertTrue(mapPage instanceof AddPlaceMapFragment);
        // The map is a child fragment of the page. getMapAsync hands the GoogleMap to the
        // callback, which stores it in a one-element array because an anonymous class can only
        // capture effectively final locals.
        SupportMapFragment mapFragment = (SupportMapFragment) mapPage.getChildFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        Host.idle();
        // the reverse geocoding task runs at once; Robolectric's Geocoder finds no address
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Calls the long-click listener that the page registered on the map directly, as a
        // tap-and-hold at Sydney.
        map[0].getOnMapLongClickListener().onMapLongClick(new LatLng(-33.87, 151.21));
        Host.idle();
        View root = mapPage.getView();
        // After the long press the selected-location panel shows and the tap-and-hold hint is
        // hidden.
        assertEquals(View.VISIBLE, root.findViewById(R.id.selectedLocationLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tapAndHoldHintLayout).getVisibility());

        // Adding from the map takes the zone from the pressed position, giving Australia/Sydney.
        root.findViewById(R.id.addPlaceButton).performClick();
        assertPlace(-33.87, 151.21, "Australia/Sydney");
    }
}
