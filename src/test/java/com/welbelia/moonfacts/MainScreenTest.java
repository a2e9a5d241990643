/*
 * Tests of the free main screen, each run from the same start under Robolectric: consent given,
 * MainActivity set up, Berlin made the current place and the fields redrawn. The helpers drive the
 * screen as a user would: the options menu is built by calling the activity's create and prepare
 * hooks directly, menu clicks are checked through the next queued activity intent, and arrow
 * buttons get raw touch events. Timing checks move the main looper's clock with Host.idleFor
 * instead of waiting in real time. One test changes the JVM default time zone and puts it back in
 * a finally block, so later tests see the device zone again.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbelia.moonfacts.model.DataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The main screen of the free version (tabs, overview time browser, calendar, options menu, GPS, share), and its pro title. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A new test instance is made for each test, so this is always the current test's application.
     */
    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private DataModel data;

    @Before
    public void startAtBerlin() {
        // Starts after storing consent so the main screen does not queue the consent screen.
        main = Host.startWithConsent();
        data = app.getData();
        // The place is set after the activity has started, so updateFields is needed to redraw the
        // fields and idle() runs the work that redraw posts.
        Host.makeCurrent(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        main.updateFields();
        Host.idle();
    }

    private int selectedTab() {
        // The action bar's selected tab stays in step with the pager, so this reads the page
        // shown.
        return main.getSupportActionBar().getSelectedNavigationIndex();
    }

    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(main);
        // Both hooks are called, as the framework would, because items such as the upgrade entry
        // depend on what prepare does.
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks a menu item and returns the intent of the screen it opens. */
    private Intent menuOpens(int itemId, Class<?> screen) {
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(itemId));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Reads the next queued intent, so each call checks exactly one started screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A GPS fix in Sydney, taken now. */
    private static Location sydneyNow() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        // The fix is stamped with the current time so that it counts as fresh when used as the
        // last known location.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with coordinates 0,0 and no meta state;
        // buttons react to the action alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void fiveTabsSwitchByTapAndSwipeUnderTheFreeTitle() {
        ActionBar actionBar = main.getSupportActionBar();
        assertEquals(app.getString(R.string.app_name), actionBar.getTitle().toString());
        assertEquals(5, actionBar.getTabCount());
        // Tab labels are the string resources shown in upper case.
        assertEquals(app.getString(R.string.places).toUpperCase(), actionBar.getTabAt(4).getText().toString());

        ViewPager pager = main.findViewById(R.id.pager);
        // Selecting a tab moves the pager, and the next steps check the reverse: moving the pager
        // selects the tab.
        actionBar.selectTab(actionBar.getTabAt(3));
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, selectedTab());
    }

    @Test
    public void backOnTheSunTabOfTheFreeVersionReturnsToOverview() {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(2));
        Host.idle();
        // Tab 2 of the free version covers its content with the free-version overlay.
        assertEquals(View.VISIBLE, main.findViewById(R.id.FreeVersionOverlay).getVisibility());

        // On that tab, back returns to the overview tab instead of closing the activity.
        main.onBackPressed();
        assertEquals(0, selectedTab());
        assertFalse(main.isFinishing());
    }

    @Test
    public void overviewTimeArrowStepsOneMinuteAndRepeatsWhileHeld() {
        TextView time = main.findViewById(R.id.textViewTime);
        View next = main.findViewById(R.id.nextTimeImageButton);
        long start = data.getCurrentTimeUTC().getTimeInMillis();
        String shown = time.getText().toString();

        touch(next, MotionEvent.ACTION_DOWN);
        touch(next, MotionEvent.ACTION_UP);
        // A quick press and release is a single one-minute step.
        assertEquals(60_000, data.getCurrentTimeUTC().getTimeInMillis() - start);
        assertNotEquals(shown, time.getText().toString());

        touch(next, MotionEvent.ACTION_DOWN);
        Host.idleFor(650);
        touch(next, MotionEvent.ACTION_UP);
        // The extra second after release shows the repeats stopped: 1 step from the first tap plus
        // 4 from the hold gives 5 minutes.
        Host.idleFor(1000);
        // one click on press, one after 400 ms, then every 100 ms: 400, 500, 600
        assertEquals(5 * 60_000, data.getCurrentTimeUTC().getTimeInMillis() - start);
    }

    @Test
    public void overviewTimeDraggedToStaysWhileTheMinutesPass() {
        Host.assertDraggedTimeStays(main);
    }

    @Test
    public void calendarTapSetsTheDateAndShowsOverview() {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(3));
        Host.idle();
        RecyclerView list = main.findViewById(R.id.moonMonthList);
        // Day rows show their day of the month followed by a period, such as "14.".
        int today = data.getCurrentDate().get(Calendar.DAY_OF_MONTH);

        View day = null;
        for (int i = 0; i < list.getChildCount() && day == null; i++) {
            TextView dayText = list.getChildAt(i).findViewById(R.id.mvDay);
            // Takes the first laid-out row whose day differs from today, so the tap visibly
            // changes the date.
            if (dayText != null && !dayText.getText().toString().equals(today + ".")) {
                day = list.getChildAt(i);
            }
        }
        assertNotNull(day);
        String tapped = ((TextView) day.findViewById(R.id.mvDay)).getText().toString();
        assertFalse(((TextView) day.findViewById(R.id.mvMoonrise)).getText().toString().isEmpty());

        // the 36th month, 23 months ahead, shows its days too
        Calendar lastMonth = (Calendar) data.getCurrentDate().clone();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Example: if today is 15 March 2025, this gives 1 February 2027, whose last day makes the
        // expected text "28.".
        lastMonth.add(Calendar.MONTH, 23);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        // scrollToPosition only takes effect on the next layout, so the list is measured and laid
        // out by hand at 480 by 800 before its view holder is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View lastDay = list.findViewHolderForAdapterPosition(last).itemView;
        assertEquals(lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + ".",
                ((TextView) lastDay.findViewById(R.id.mvDay)).getText().toString());
        assertFalse(((TextView) lastDay.findViewById(R.id.mvMoonrise)).getText().toString().isEmpty());

        day.performClick();
        // The tapped day becomes the current date and the screen goes back to overview tab 0.
        assertEquals(tapped, data.getCurrentDate().get(Calendar.DAY_OF_MONTH) + ".");
        assertEquals(0, selectedTab());
    }

    @Test
    public void calendarTapShowsTheTappedDayOnADeviceFarBehindThePlace() {
        TimeZone device = TimeZone.getDefault();
        // Pago Pago is eleven hours behind UTC, so its noon is 23:00 UTC, already the next day in
        // Berlin.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));   // its noon is the next day in Berlin
        try {
            main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
            Host.idle();
            // Row 1 is used so the tap does not depend on the first row.
            View day = ((RecyclerView) main.findViewById(R.id.moonMonthList)).getChildAt(1);
            String tapped = ((TextView) day.findViewById(R.id.mvDay)).getText().toString();
            day.performClick();
            // The date text puts a comma after the day, as in "Sunday, June 22, 2025", so a tapped
            // "22." must appear as " 22,".
            assertTrue(text(R.id.textViewDate), text(R.id.textViewDate).contains(" " + tapped.replace('.', ',')));
        } finally {
            // Restores the JVM-wide default so later tests see the device's zone again.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void menuChangesTimeZoneOfTheCurrentPlace() {
        data.getCurrentDate().add(Calendar.DAY_OF_YEAR, 1);   // the user looks at tomorrow
        SelectTimezoneActivity select = Robolectric.buildActivity(SelectTimezoneActivity.class,
                menuOpens(R.id.changeTZ, SelectTimezoneActivity.class)).setup().get();
        Host.idle();

        // a list tall enough to show every zone; the user picks the row labelled Buenos Aires
        RecyclerView list = select.findViewById(R.id.entryList);
        // A 20000 pixel height makes every zone row a laid-out child; otherwise only the visible
        // rows could be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            TextView city = list.getChildAt(i).findViewById(R.id.textLine1);
            if (city.getText().toString().equals("Buenos Aires")) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(row);

        row.performClick();
        assertEquals("America/Argentina/Buenos_Aires", data.getPlace().getTimezoneId());
        // Only the time zone changes; the place keeps its name.
        assertEquals("Berlin", data.getPlace().getName());
        assertTrue(select.isFinishing());

        // back on the main screen the clock shows the present, a day ahead, in the new zone
        main.updateFields();
        // Tolerance is 3,900,000 ms, that is 65 minutes, around now plus one day.
        assertEquals(System.currentTimeMillis() + 86_400_000L, data.getCurrentTimeUTC().getTimeInMillis(), 3_900_000);
    }

    @Test
    public void menuGoesToTodayAndOpensItsScreens() {
        MenuBuilder menu = optionsMenu();
        // The clone keeps today's date while the model's date is moved five days ahead.
        Calendar today = (Calendar) data.getCurrentDate().clone();
        data.getCurrentDate().add(Calendar.DAY_OF_YEAR, 5);

        MenuItem goToToday = null;
        for (int i = 0; i < menu.size(); i++) {
            // The item is found by its title, and if several items share that title the last one
            // is used.
            if (app.getString(R.string.goToToday).equals(menu.getItem(i).getTitle())) {
                goToToday = menu.getItem(i);
            }
        }
        assertTrue(main.onOptionsItemSelected(goToToday));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), data.getCurrentDate().get(Calendar.DAY_OF_YEAR));

        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class,
                menuOpens(R.id.glossary, GlossaryActivity.class)).setup().get();
        assertEquals(app.getString(R.string.glossary), glossary.getTitle().toString());

        // The tab_idx extra picks the About pager page: 0 for About and 1 for the privacy policy.
        assertEquals(0, menuOpens(R.id.about, AboutActivity.class).getIntExtra("tab_idx", -1));
        assertEquals(1, menuOpens(R.id.privacy, AboutActivity.class).getIntExtra("tab_idx", -1));
        assertNotNull(menu.findItem(R.id.upgrade));
        menuOpens(R.id.upgrade, UpgradeActivity.class);
        // My places starts no activity; it switches the main screen to the Places tab at index 4.
        assertTrue(shadowOf(main).clickMenuItem(R.id.myplaces));
        assertEquals(4, selectedTab());
    }

    @Test
    public void menuPickersAndDateBarSetTheDateAndTimeShown() {
        DatePickerDialog date = (DatePickerDialog) Host.picker(main, R.id.changeDate, "datePicker");
        date.updateDate(2025, Calendar.JUNE, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // 21 June 2025 is a Saturday, so this checks both the date and the full-weekday format.
        assertEquals("Saturday, June 21, 2025", text(R.id.textViewDate));

        TimePickerDialog time = (TimePickerDialog) Host.picker(main, R.id.changeTime, "timePicker");
        time.updateTime(21, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("9:30 PM", text(R.id.textViewTime));
        // 21:30 in Berlin summer time (UTC+2) is 19:30 UTC.
        assertEquals(19, data.getCurrentTimeUTC().get(Calendar.HOUR_OF_DAY));   // Berlin summer time

        View next = main.findViewById(R.id.nextDateImageButton);
        touch(next, MotionEvent.ACTION_DOWN);
        touch(next, MotionEvent.ACTION_UP);
        // The next-date arrow moves the date forward one day.
        assertEquals("Sunday, June 22, 2025", text(R.id.textViewDate));
        SeekBar days = main.findViewById(R.id.seekBarDate);
        shadowOf(days).getOnSeekBarChangeListener().onProgressChanged(days, 0, true);
        // Progress 0 on the date bar is January 1 of the year shown, here 2025.
        assertEquals("Wednesday, January 1, 2025", text(R.id.textViewDate));
    }

    @Test
    public void datePickerOffersYearsUpTo2999() {
        DatePickerDialog date = (DatePickerDialog) Host.picker(main, R.id.changeDate, "datePicker");
        Calendar max = Calendar.getInstance();
        // The maximum date is read back in the default zone, which is enough to check its year.
        max.setTimeInMillis(date.getDatePicker().getMaxDate());
        assertEquals(2999, max.get(Calendar.YEAR));
    }

    @Test
    public void gpsFixBecomesTheCurrentPlaceWithItsZone() {
        LocationManager locations = Host.gpsOn();
        assertTrue(shadowOf(main).clickMenuItem(R.id.updateGPSPosition));
        // The menu item starts location updates on the model.
        assertTrue(data.hasStartedGPS());

        Location fix = sydneyNow();
        // An accuracy of 10 meters is what lets this fix end the updates.
        fix.setAccuracy(10);
        shadowOf(locations).simulateLocation(fix);
        Host.idle();
        // The tiny tolerance shows the coordinates are stored as received, not rounded.
        assertEquals(-33.87, data.getPlace().getLatitude(), 1e-9);
        assertEquals(151.21, data.getPlace().getLongitude(), 1e-9);
        assertEquals("Australia/Sydney", data.getPlace().getTimezoneId());
        assertEquals(data.getFormattedCurrentLatLon(), text(R.id.LocationText));
        assertFalse(data.hasStartedGPS());  // an accurate fix ends the updates
    }

    @Test
    public void aFreshLastFixIsUsedWithoutTheNoPositionDialog() {
        // The last known fix is set before the click, so the app can use it when updates start.
        shadowOf(Host.gpsOn()).setLastKnownLocation(LocationManager.GPS_PROVIDER, sydneyNow());
        assertTrue(shadowOf(main).clickMenuItem(R.id.updateGPSPosition));
        // Six seconds of looper time pass so a delayed dialog would already be showing when the
        // null check runs.
        Host.idleFor(6000);
        assertEquals(-33.87, data.getPlace().getLatitude(), 1e-9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gpsButtonWithoutLocationPermissionOpensAddPlace() {
        main.findViewById(R.id.GPSUpdateButton).performClick();
        assertEquals(app.getString(R.string.gettingLocationGPS), text(R.id.LocationText));
        // Without the permission, the button shows the getting-location text and asks for fine
        // location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Request code 1 with a denied result sends the user to AddPlaceActivity instead.
        assertEquals(AddPlaceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proVersionShowsItsTitleAndNoUpgrade() {
        // The title is chosen when the activity is built, so a new main screen is made after
        // switching to pro.
        app.setProVersion(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name_pro), main.getSupportActionBar().getTitle().toString());
        assertNull(optionsMenu().findItem(R.id.upgrade));
    }

    @Test
    public void shareSendsScreenshotAndTextThroughTheFileProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public pictures folder lies in external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // performIdentifierAction passes the item to the activity's menu handling, as a tap would.
        assertTrue(optionsMenu().performIdentifierAction(R.id.menu_item_share, 0));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Berlin"));
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", screenshot.getScheme());
        // The screenshot goes out as a content URI under the app's provider authority rather than
        // a file path.
        assertEquals("com.welbelia.moonfacts.provider", screenshot.getAuthority());
    }

    @Test
    public void shareWithoutStoragePermissionSendsTheTextAlone() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        optionsMenu().performIdentifierAction(R.id.menu_item_share, 0);
        // Without the permission the app first shows a dialog; its positive button leads to the
        // permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2, and -1 is PackageManager.PERMISSION_DENIED.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});

        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Denied storage means no screenshot is attached, so the send is plain text and goes out
        // without a chooser.
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Berlin"));
    }
}
