/*
 * Checks the free version's Places tab with three favourites. Before each test, Berlin is made
 * current and Sydney, Berlin and New York are added. The main screen then switches to the pager's
 * page 4, and the fragment is found by the tag FragmentPagerAdapter gives that page. Rows are read
 * from the RecyclerView by child position. A helper fills a row's context menu and hands the
 * chosen item to the fragment. That item either starts EditPlaceActivity or removes the favourite.
 * The tall screen in @Config keeps every row laid out, since getChildAt returns only attached
 * rows.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welbelia.lunasolcallibrary.timezones.TimeZones;
import com.welbelia.moonfacts.model.DataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/** The Places tab of the free version with three favourites, on a tall screen that shows all rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlacesTabTest {

    /**
     * The application holds the DataModel that the activities read and write, so changes made on
     * screen can be checked through it.
     */
    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private DataModel data;
    private PlacesFragment places;

    @Before
    public void openWithThreeFavourites() {
        main = Host.startWithConsent();
        data = app.getData();
        // Berlin is also added as a favourite below, so a later edit of that favourite can be
        // checked against the current place.
        data.setPlace(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        data.addPlace(Host.place("Sydney", -33.87, 151.21, "Australia/Sydney"));
        data.addPlace(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        data.addPlace(Host.place("New York", 40.71, -74.01, "America/New_York"));
        main.showPlaces();
        Host.idle();
        places = (PlacesFragment) main.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":4");
        // updateFields is called directly so the list is filled from the favourites just added.
        places.updateFields();
        Host.idle();
        Host.forgetStarted();
    }

    private View row(int position) {
        RecyclerView list = main.findViewById(R.id.favoritiesEntryList);
        // A child's position equals its adapter position only while the list is unscrolled and
        // every row is attached.
        return list.getChildAt(position);
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextMenu(int position, int itemId) {
        View row = row(position);
        row.performLongClick();
        // createContextMenu lets the row fill a ContextMenuBuilder with its items. The chosen item
        // goes straight to onContextItemSelected, which must report it handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        row.createContextMenu(menu);
        assertTrue(places.onContextItemSelected(menu.findItem(itemId)));
    }

    @Test
    public void listsFavouritesWithMoonTimesAndTapMakesOneCurrent() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.tapAndHoldHint).getVisibility());
        // The rows come out as Berlin, New York, Sydney, not in the order the places were added,
        // so row 1 is New York.
        assertEquals("New York", ((TextView) row(1).findViewById(R.id.textLine1)).getText().toString());
        assertEquals(data.getFormattedLatLon(data.getFavoritePlaces().get(1)),
                ((TextView) row(1).findViewById(R.id.textLine3)).getText().toString());
        String rise = ((TextView) row(1).findViewById(R.id.FavItemMoonriseValue)).getText().toString();
        // The moonrise value must end in an up or down arrow, U+2191 or U+2193.
        assertTrue(rise, rise.matches(".*[\u2191\u2193]"));

        // Row 2 is Sydney. Tapping it makes Sydney current and returns the action bar to tab 0.
        row(2).performClick();
        assertEquals("Sydney", data.getPlace().getName());
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void editRenamesAndRemoveDropsAFavourite() throws Exception {
        contextMenu(0, R.id.editPlace);
        EditPlaceActivity edit = (EditPlaceActivity) Host.start(shadowOf(app).getNextStartedActivity());
        assertEquals("Berlin", ((EditText) edit.findViewById(R.id.PlaceNameValue)).getText().toString());
        assertEquals(data.getFormattedLatLon(data.getFavoritePlaces().get(0)),
                ((TextView) edit.findViewById(R.id.PlaceCoordinates)).getText().toString());
        edit.findViewById(R.id.editTimezoneButton).performClick();
        SelectTimezoneActivity select = (SelectTimezoneActivity) Host.start(shadowOf(app).getNextStartedActivity());
        RecyclerView zones = select.findViewById(R.id.entryList);
        View zone = zones.getChildAt(0);
        // The zone id is taken from the row's adapter position, so the check does not depend on
        // which zone is listed first.
        String zoneId = TimeZones.getTimeZoneId(zones.getChildAdapterPosition(zone));
        zone.performClick();
        ((EditText) edit.findViewById(R.id.PlaceNameValue)).setText("Home");
        // Going back from the edit screen stores both the new name and the zone picked on the
        // first favourite.
        edit.onBackPressed();
        assertEquals("Home", data.getFavoritePlaces().get(0).getName());
        assertEquals(zoneId, data.getFavoritePlaces().get(0).getTimezoneId());
        // The edited favourite matches the current Berlin, so the current place is renamed as
        // well.
        assertEquals("Home", data.getPlace().getName());

        places.updateFields();
        Host.idle();
        // Sorted by name, the rows are now Home, New York, Sydney, so removing row 1 drops New
        // York and leaves Sydney second.
        contextMenu(1, R.id.removePlace);
        assertEquals(2, data.getFavoritePlaces().size());
        assertEquals("Sydney", data.getFavoritePlaces().get(1).getName());

        // Sydney's mirror north of the equator is another place: renaming Sydney leaves it as it is
        data.setPlace(Host.place("Mirror", 33.87, 151.21, "Asia/Tokyo"));
        places.updateFields();
        Host.idle();
        contextMenu(1, R.id.editPlace);
        edit = (EditPlaceActivity) Host.start(shadowOf(app).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.PlaceNameValue)).setText("Sydney Harbour");
        edit.onBackPressed();
        assertEquals("Sydney Harbour", data.getFavoritePlaces().get(1).getName());
        assertEquals("Mirror", data.getPlace().getName());
    }

    @Test
    public void theFreeVersionKeepsThreeFavourites() {
        main.findViewById(R.id.addButton).performClick();
        // With three favourites, the add button starts no activity and shows the limit dialog
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.limitTitle), dialog.getTitle().toString());

        // Dropping one favourite brings the count to two, under the limit, so the same click now
        // opens AddPlaceActivity.
        data.removeFavorite(0);
        main.findViewById(R.id.addButton).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(AddPlaceActivity.class.getName(), intent.getComponent().getClassName());
    }
}
