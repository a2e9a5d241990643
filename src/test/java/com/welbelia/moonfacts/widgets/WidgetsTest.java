/*
 * Tests the home-screen widgets through Robolectric's ShadowAppWidgetManager. Each test starts
 * MainActivity, optionally with a Base64-encoded Place extra like the one a widget tap sends. It
 * then places widgets with createWidget and reads their views with getViewFor. The tests check
 * three things. The moon widget shows and follows the app's current place, and its tap carries
 * that place back. The sun widget components stay disabled until the pro flag is set and the app
 * is created again. The Settings widgets page recolours every placed widget. The static
 * WidgetDataModel is replaced before each test so no widget data carries over.
 */
package com.welbelia.moonfacts.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbelia.lunasolcallibrary.Base64;
import com.welbelia.moonfacts.Host;
import com.welbelia.moonfacts.MainActivity;
import com.welbelia.moonfacts.MoonFactsApp;
import com.welbelia.moonfacts.R;
import com.welbelia.moonfacts.SettingsActivity;
import com.welbelia.moonfacts.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/** The home-screen widgets, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private MoonFactsApp app;
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() {
        // mDataModel is static, so without this line the previous test's widget data would remain
        // in the same JVM.
        BaseWidgetProvider.mDataModel = new WidgetDataModel(); // a new widget process per test
        app = (MoonFactsApp) RuntimeEnvironment.getApplication();
        // The shadow's createWidget and getViewFor act as the home screen that hosts the widgets.
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void moonWidgetShowsCurrentPlaceFollowsPlaceChangeAndOpensApp() throws Exception {
        Activity main = openApp(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        int id = addWidget(MoonBasicWidgetProvider.class, R.layout.moon_basic_widget_provider);
        View widget = home.getViewFor(id);
        assertEquals("Berlin", text(widget, R.id.MoonBasicWidgetPlaceValue));
        // Moonrise and moonset must match the Overview's values, in either order.
        assertRiseSetAsApp(main, widget, R.id.MoonBasicWidgetMoonriseValue, R.id.MoonBasicWidgetMoonsetValue);
        // The expected phase text comes from the provider's own moonPhaseIdx2String applied to the
        // app's phase index.
        assertEquals(BaseWidgetProvider.moonPhaseIdx2String(app, app.getData().getMoonPhaseIdx()),
                text(widget, R.id.MoonBasicWidgetMoonphaseValue));
        // The percentage is followed by "% " with a trailing space.
        assertEquals(app.getData().getMoonPhasePercent() + "% ", text(widget, R.id.MoonBasicWidgetVisibilityValue));
        // The moon image must be a BitmapDrawable, set from a bitmap rather than a resource id.
        assertTrue(((ImageView) widget.findViewById(R.id.MoonBasicWidgetMoonImage)).getDrawable() instanceof BitmapDrawable);
        String berlinRise = text(widget, R.id.MoonBasicWidgetMoonriseValue);

        // the app changes place: the widget follows
        main = openApp(Host.place("Sydney", -33.87, 151.21, "Australia/Sydney"));
        // The view is fetched again after the place change; the earlier widget view is not reused.
        widget = home.getViewFor(id);
        assertEquals("Sydney", text(widget, R.id.MoonBasicWidgetPlaceValue));
        assertNotEquals(berlinRise, text(widget, R.id.MoonBasicWidgetMoonriseValue));
        assertRiseSetAsApp(main, widget, R.id.MoonBasicWidgetMoonriseValue, R.id.MoonBasicWidgetMoonsetValue);

        // tapping the widget opens the app on that place
        widget.performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap's "place" extra holds a Base64-encoded Place, which decodes to Sydney.
        assertEquals("Sydney", ((Place) Base64.decodeToObject(tap.getStringExtra("place"), Place.class)).getName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Sydney", app.getData().getPlace().getName());

        // an extra that holds something else than a place is not read: the app starts on its place
        tap.putExtra("place", Base64.encodeObject(new Date()));
        // A Base64-encoded Date in the extra is not taken as a place, so Sydney stays current.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Sydney", app.getData().getPlace().getName());
    }

    @Test
    public void sunWidgetsOnlyInProVersion() throws Exception {
        openApp(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        assertSunWidgets(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        // The pro flag is set on the app object, which is then created again before the app is
        // opened with no place extra.
        app.setProVersion(true);    // the purchase, remembered for the next start
        app.onCreate();
        Activity main = openApp(null);
        // After the restart, all three sun widget components are enabled.
        assertSunWidgets(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        View basic = home.getViewFor(addWidget(SunBasicWidgetProvider.class, R.layout.sun_basic_widget_provider));
        View details = home.getViewFor(addWidget(SunDetailsWidgetProvider.class, R.layout.sun_details_widget_provider));
        View small = home.getViewFor(addWidget(SunSmallWidgetProvider.class, R.layout.sun_small_widget_provider));
        // The sun half of the Overview shows only in pro; its values are what the sun widgets must
        // repeat.
        main.findViewById(R.id.SunToggle).performClick();   // the Overview's sun half, pro only
        String sunrise = text(main.findViewById(R.id.pager), R.id.SunriseValue);
        String sunset = text(main.findViewById(R.id.pager), R.id.SunsetValue);
        String dayLength = text(main.findViewById(R.id.pager), R.id.DayLengthValue);
        // The basic widget shows four fields, including the place; details shows three and small
        // shows two.
        assertEquals(Arrays.asList(sunrise, sunset, dayLength, "Berlin"), Arrays.asList(text(basic, R.id.SunBasicWidgetSunriseValue),
                text(basic, R.id.SunBasicWidgetSunsetValue), text(basic, R.id.SunBasicWidgetDayLengthValue), text(basic, R.id.SunBasicWidgetPlaceValue)));
        assertEquals(Arrays.asList(sunrise, sunset, dayLength), Arrays.asList(text(details, R.id.SunDetailsWidgetSunriseValue),
                text(details, R.id.SunDetailsWidgetSunsetValue), text(details, R.id.SunDetailsWidgetDayLengthValue)));
        assertEquals(Arrays.asList(sunrise, sunset), Arrays.asList(text(small, R.id.SunSmallWidgetSunriseValue),
                text(small, R.id.SunSmallWidgetSunsetValue)));
    }

    @Test
    public void widgetsPageChangesLookOfEveryWidget() throws Exception {
        openApp(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        View basic = home.getViewFor(addWidget(MoonBasicWidgetProvider.class, R.layout.moon_basic_widget_provider));
        View details = home.getViewFor(addWidget(MoonDetailsWidgetProvider.class, R.layout.moon_detailed_widget_provider));
        // The default look is an opaque 0xFF0D1B3E background with white text.
        assertLook(basic, R.id.MoonBasicWidget, R.id.MoonBasicWidgetPlaceValue, 0xFF0D1B3E, 0xFFFFFFFF);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle();
        ((Spinner) settings.findViewById(R.id.spinnerBackground)).setSelection(1);    // black
        ((Spinner) settings.findViewById(R.id.spinnerColor)).setSelection(2);         // yellow
        Host.idle();
        ((EditText) settings.findViewById(R.id.transparencyValue)).setText("50");
        // The listener is called with focus lost, as leaving the field would, so the typed 50 is
        // applied.
        settings.findViewById(R.id.transparencyValue).getOnFocusChangeListener().onFocusChange(null, false);
        Host.idle();
        // A transparency of 50 over black is expected as 0x80000000, with yellow text as
        // 0xFFFFFF00.
        assertLook(basic, R.id.MoonBasicWidget, R.id.MoonBasicWidgetPlaceValue, 0x80000000, 0xFFFFFF00);
        assertLook(details, R.id.MoonDetailsWidget, R.id.NextMoonEvent1Label, 0x80000000, 0xFFFFFF00);
        // Both a label and a value of the details widget are checked, so every text view, not only
        // one, takes the colour.
        assertLook(details, R.id.MoonDetailsWidget, R.id.MoonDetailsWidgetMoonsetAzimuthValue, 0x80000000, 0xFFFFFF00);

        ((Spinner) settings.findViewById(R.id.spinnerBackground)).setSelection(3);    // transparent
        Host.idle();
        // Picking a transparent background hides the transparency field.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.transparencyValue).getVisibility());
        // The background colour is 0, fully transparent, and the text stays yellow.
        assertLook(details, R.id.MoonDetailsWidget, R.id.MoonDetailsWidgetPlaceValue, 0, 0xFFFFFF00);
    }

    /** Starts the app, on the given place when there is one (as a widget's tap does). */
    private Activity openApp(Place place) throws Exception {
        // An explicit component sends the intent to MainActivity, as a widget tap's intent would.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, MainActivity.class));
        // With a null place no extra is added, and the app starts on the place it already has.
        if (place != null) {
            intent.putExtra("place", Base64.encodeObject(place));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    /** The home screen places a widget; its provider gets the first update. */
    private int addWidget(Class<? extends AppWidgetProvider> type, int layout) {
        // createWidget creates the provider and delivers its first update.
        int id = home.createWidget(type, layout);
        Host.idle();
        return id;
    }

    private void assertSunWidgets(int state) {
        PackageManager pm = app.getPackageManager();
        for (Class<?> type : Arrays.asList(SunBasicWidgetProvider.class, SunDetailsWidgetProvider.class, SunSmallWidgetProvider.class)) {
            // The class's simple name is the assert message, so a failure names the widget.
            assertEquals(type.getSimpleName(), state, pm.getComponentEnabledSetting(new ComponentName(app, type)));
        }
    }

    /** The widget shows the moonrise and moonset that the app's Overview shows (either may come first). */
    private static void assertRiseSetAsApp(Activity main, View widget, int row1, int row2) {
        View overview = main.findViewById(R.id.pager);
        // Both pairs are compared as sets, so the widget may list set before rise.
        assertEquals(new HashSet<>(Arrays.asList(text(overview, R.id.MoonriseValue), text(overview, R.id.MoonsetValue))),
                new HashSet<>(Arrays.asList(text(widget, row1), text(widget, row2))));
    }

    private static void assertLook(View widget, int root, int textId, int background, int textColor) {
        // The root's background must be a ColorDrawable; any other drawable fails the cast.
        assertEquals(background, ((ColorDrawable) widget.findViewById(root).getBackground()).getColor());
        assertEquals(textColor, ((TextView) widget.findViewById(textId)).getCurrentTextColor());
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // An id missing from the layout fails here with a clear assertion rather than a
        // NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }
}
