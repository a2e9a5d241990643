package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.welbelia.privacymanager.PrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Overview, Moon and Sun tabs for a place made current as the Places tab does and a day picked in the
 * date and time pickers, against almanac times (local clock).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsTest {

    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Starts the app with consent given; pro is set by the app's own setProVersion, as the upgrade screen does. */
    private void open(boolean pro) {
        PrivacyManager.getInstance().setConsent(app, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        if (pro) {
            app.setProVersion(true);
            controller.pause().resume();
        }
    }

    /** Makes the place current, then picks the day (month 0-11) and 12:00 in the options menu's pickers. */
    private void at(String name, double latitude, double longitude, String zone, int month, int day) {
        Host.makeCurrent(Host.place(name, latitude, longitude, zone));
        // the date keeps its time of day, which the solstices are weighed at: noon, not the clock's hour or minute
        app.getData().getCurrentDate().set(Calendar.HOUR_OF_DAY, 12);
        app.getData().getCurrentDate().set(Calendar.MINUTE, 0);
        DatePickerDialog date = (DatePickerDialog) Host.picker(main, R.id.changeDate, "datePicker");
        date.updateDate(2025, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) Host.picker(main, R.id.changeTime, "timePicker");
        time.updateTime(12, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private void tab(int position) {
        ActionBar actionBar = main.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(position));
        Host.idle();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A shown time against the almanac's "HH:mm", to two minutes. */
    private void assertClock(String almanac, int id) throws Exception {
        DateFormat shown = android.text.format.DateFormat.getTimeFormat(app);
        DateFormat clock = new SimpleDateFormat("HH:mm", Locale.ROOT);
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(almanac, clock.parse(almanac).getTime() / 60000.0, shown.parse(text(id)).getTime() / 60000.0, 2);
    }

    /** A position at 12:00 against the almanac's, to the minute the pickers leave open (their seconds are the clock's). */
    private void assertDegrees(double almanac, int id) {
        assertEquals(almanac, Double.parseDouble(text(id).replace("°", "")), 0.6);
    }

    @Test
    public void overviewShowsSunAndMoonOfTheDayAndTheirPathInBerlinAndSydney() throws Exception {
        open(true);
        at("Berlin", 52.52, 13.405, "Europe/Berlin", 5, 21);
        tap(R.id.SunToggle);
        assertClock("04:43", R.id.SunriseValue);
        assertClock("21:33", R.id.SunsetValue);
        assertEquals("47.7°", text(R.id.SunriseAzimuthValue));
        assertEquals("312.2°", text(R.id.SunsetAzimuthValue));
        assertDegrees(58.2, R.id.textViewSunAltitudeValue);
        assertDegrees(149.3, R.id.textViewSunAzimuthValue);
        PathPlotView path = main.findViewById(R.id.sunPath);
        path.draw(new Canvas(Bitmap.createBitmap(path.getWidth(), path.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(path.mPolyline.isEmpty());

        tap(R.id.MoonToggle);
        assertEquals(View.GONE, main.findViewById(R.id.SunLayout).getVisibility());
        assertClock("01:37", R.id.MoonriseValue);
        assertClock("17:00", R.id.MoonsetValue);
        assertTrue(text(R.id.DetailedMoonphaseValue).startsWith(app.getString(R.string.moonPhaseWaningCrescent)));
        assertDegrees(40.5, R.id.textViewMoonAltitudeValue);
        assertDegrees(238.3, R.id.textViewMoonAzimuthValue);

        at("Sydney", -33.8688, 151.2093, "Australia/Sydney", 5, 21);
        tap(R.id.SunToggle);
        assertClock("07:00", R.id.SunriseValue);
        assertClock("16:54", R.id.SunsetValue);
        // The day the clocks went forward in Berlin: the sun rises after the change.
        at("Berlin", 52.52, 13.405, "Europe/Berlin", 2, 30);
        assertClock("06:45", R.id.SunriseValue);
        assertClock("19:37", R.id.SunsetValue);
    }

    @Test
    public void moonTabShowsPhasesDistanceAndTheLunarEclipsesSeenFromThePlace() throws Exception {
        open(false);
        at("Berlin", 52.52, 13.405, "Europe/Berlin", 5, 21);
        tab(1);
        assertEquals("Wednesday, June 25, 2025 12:33 PM", text(R.id.DetailsNextNewMoonValueDate));
        assertEquals("Thursday, July 10, 2025 10:38 PM", text(R.id.DetailsNextFullMoonValueDate));
        assertEquals("227,104 mi", text(R.id.DetailsMoonDistanceValue));
        // 2026-03-03 is total too, but below Berlin's horizon.
        assertEquals("Sunday, September 7, 2025 8:12 PM", text(R.id.DetailsNextLunarEclipseDate1));
        assertEquals(app.getString(R.string.lunarEclipseTypeTotal), text(R.id.DetailsNextLunarEclipseType1));
        assertEquals("Friday, August 28, 2026 6:13 AM", text(R.id.DetailsNextLunarEclipseDate2));
        assertEquals(app.getString(R.string.lunarEclipseTypePartial), text(R.id.DetailsNextLunarEclipseType2));
        assertEquals("Sunday, February 21, 2027 12:13 AM", text(R.id.DetailsNextLunarEclipseDate3));
        assertEquals(app.getString(R.string.lunarEclipseTypePenumbral), text(R.id.DetailsNextLunarEclipseType3));
    }

    @Test
    public void sunTabOfTheProVersionShowsTwilightDayLengthAndSolarEclipses() throws Exception {
        open(true);
        at("Sydney", -33.8688, 151.2093, "Australia/Sydney", 5, 21);
        tab(2);
        assertEquals(View.GONE, main.findViewById(R.id.FreeVersionOverlay).getVisibility());
        assertClock("05:31", R.id.AstronomicalTwilightDawnValue);
        assertClock("06:02", R.id.NauticalTwilightDawnValue);
        assertClock("06:32", R.id.CivilTwilightDawnValue);
        assertClock("17:21", R.id.CivilTwilightDuskValue);
        assertClock("18:23", R.id.AstronomicalTwilightDuskValue);
        // Taken at the clock's time of day: -1:45 give or take 10 s.
        String[] eot = text(R.id.DetailsEquationOfTimeValue).split(":");
        assertEquals(-105, Integer.parseInt(eot[0]) * 60 - Integer.parseInt(eot[1]), 10);
        assertEquals(" 9h 53m 56s", text(R.id.DetailsDayLengthValue));
        assertEquals("-2s", text(R.id.DetailsDayLengthDiffValue));
        // In the south the December solstice is the summer one.
        assertEquals(app.getString(R.string.summerSolstice), text(R.id.DetailsDayLengthLastSolsticeDiffLabel));
        assertEquals("-4h 30m 47s", text(R.id.DetailsDayLengthLastSolsticeDiffValue));
        assertEquals(app.getString(R.string.winterSolstice), text(R.id.DetailsDayLengthNextSolsticeDiffLabel));
        // Sydney sees the end of 2025-09-21's eclipse at sunrise; the tab asks one calculator three times.
        assertEquals("Monday, September 22, 2025 5:48 AM", text(R.id.DetailsNextSolarEclipseDate1));
        assertEquals(app.getString(R.string.solarEclipseTypePartial), text(R.id.DetailsNextSolarEclipseType1));
        assertEquals("Saturday, July 22, 2028 2:01 PM", text(R.id.DetailsNextSolarEclipseDate2));
        assertEquals(app.getString(R.string.solarEclipseTypeTotal), text(R.id.DetailsNextSolarEclipseType2));

        // Zaragoza lies in the path of 2026-08-12's totality.
        at("Zaragoza", 41.65, -0.88, "Europe/Madrid", 5, 21);
        assertEquals("Wednesday, August 12, 2026 8:29 PM", text(R.id.DetailsNextSolarEclipseDate1));
        assertEquals(app.getString(R.string.solarEclipseTypeTotal), text(R.id.DetailsNextSolarEclipseType1));

        // Tokyo's equation of time is 1.998 min: its seconds round to 60, which is carried into the minute.
        at("Tokyo", 35.6895, 139.6917, "Asia/Tokyo", 11, 21);
        assertEquals("2:00", text(R.id.DetailsEquationOfTimeValue));
    }
}
