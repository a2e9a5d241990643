package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.timezones.TimeZones;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.privacymanager.PrivacyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Calendar;

/** The main screen of the free version: tabs, overview time browser, calendar, options menu and share. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private DataModel data;

    @Before
    public void startAtBerlin() {
        PrivacyManager.getInstance().setConsent(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        data = app.getData();
        Place berlin = new Place();
        berlin.setName("Berlin");
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTimezone(ZoneInfoDB.getZoneInfoDB().getTimeZone("Europe/Berlin"));
        data.setPlace(berlin);
        data.setCurrentLocationSource(LocationSource.LOCATION_PLACES);
        main.updateFields();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int selectedTab() {
        return main.getSupportActionBar().getSelectedNavigationIndex();
    }

    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void fiveTabsSwitchByTapAndSwipeUnderTheFreeTitle() {
        ActionBar actionBar = main.getSupportActionBar();
        assertEquals(app.getString(R.string.app_name), actionBar.getTitle().toString());
        assertEquals(5, actionBar.getTabCount());
        assertEquals(app.getString(R.string.places).toUpperCase(), actionBar.getTabAt(4).getText().toString());

        ViewPager pager = main.findViewById(R.id.pager);
        actionBar.selectTab(actionBar.getTabAt(3));
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, selectedTab());
    }

    @Test
    public void backOnTheSunTabOfTheFreeVersionReturnsToOverview() {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(2));
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.FreeVersionOverlay).getVisibility());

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
        assertEquals(60_000, data.getCurrentTimeUTC().getTimeInMillis() - start);
        assertNotEquals(shown, time.getText().toString());

        touch(next, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        touch(next, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // one click on press, one after 400 ms, then every 100 ms: 400, 500, 600
        assertEquals(5 * 60_000, data.getCurrentTimeUTC().getTimeInMillis() - start);
    }

    @Test
    public void calendarTapSetsTheDateAndShowsOverview() {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(3));
        idle();
        RecyclerView list = main.findViewById(R.id.moonMonthList);
        int today = data.getCurrentDate().get(Calendar.DAY_OF_MONTH);

        View day = null;
        for (int i = 0; i < list.getChildCount() && day == null; i++) {
            TextView dayText = list.getChildAt(i).findViewById(R.id.mvDay);
            if (dayText != null && !dayText.getText().toString().equals(today + ".")) {
                day = list.getChildAt(i);
            }
        }
        assertNotNull(day);
        String tapped = ((TextView) day.findViewById(R.id.mvDay)).getText().toString();
        assertFalse(((TextView) day.findViewById(R.id.mvMoonrise)).getText().toString().isEmpty());

        day.performClick();
        assertEquals(tapped, data.getCurrentDate().get(Calendar.DAY_OF_MONTH) + ".");
        assertEquals(0, selectedTab());
    }

    @Test
    public void menuChangesTimeZoneOfTheCurrentPlace() {
        assertTrue(shadowOf(main).clickMenuItem(R.id.changeTZ));
        Intent intent = shadowOf(app).getNextStartedActivity();
        SelectTimezoneActivity select = Robolectric.buildActivity(SelectTimezoneActivity.class, intent).setup().get();
        idle();

        int tokyo = TimeZones.getTzIdx("Asia/Tokyo");
        RecyclerView list = select.findViewById(R.id.entryList);
        list.scrollToPosition(tokyo);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(tokyo).itemView;
        assertEquals(app.getString(com.welbelia.lunasolcallibrary.R.string.Asia_Tokyo_CY),
                ((TextView) row.findViewById(R.id.textLine1)).getText().toString());

        row.performClick();
        assertEquals("Asia/Tokyo", data.getPlace().getTimezoneId());
        assertTrue(select.isFinishing());
    }

    @Test
    public void menuGoesToTodayAndOpensGlossaryAndUpgrade() {
        MenuBuilder menu = optionsMenu();
        Calendar today = (Calendar) data.getCurrentDate().clone();
        data.getCurrentDate().add(Calendar.DAY_OF_YEAR, 5);

        MenuItem goToToday = null;
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.goToToday).equals(menu.getItem(i).getTitle())) {
                goToToday = menu.getItem(i);
            }
        }
        assertTrue(main.onOptionsItemSelected(goToToday));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), data.getCurrentDate().get(Calendar.DAY_OF_YEAR));

        assertTrue(shadowOf(main).clickMenuItem(R.id.glossary));
        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.glossary), glossary.getTitle().toString());

        assertNotNull(menu.findItem(R.id.upgrade));
        assertTrue(shadowOf(main).clickMenuItem(R.id.upgrade));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsScreenshotAndTextThroughTheFileProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public pictures folder lies in external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        assertTrue(optionsMenu().performIdentifierAction(R.id.menu_item_share, 0));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Berlin"));
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", screenshot.getScheme());
        assertEquals("com.welbelia.moonfacts.provider", screenshot.getAuthority());
    }

    @Test
    public void shareWithoutStoragePermissionSendsTheTextAlone() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        optionsMenu().performIdentifierAction(R.id.menu_item_share, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});

        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Berlin"));
    }
}
