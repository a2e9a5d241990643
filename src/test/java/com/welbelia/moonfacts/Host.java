package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.lunasolcallibrary.timezones.ZoneInfoDB;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.LocationSource;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.privacymanager.PrivacyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in tests and in the launcher: the Play Store's billing bind, starting activities, screenshots;
 * and the steps many tests begin with: consent given, a place made current, the main looper run.
 */
public final class Host {

    private Host() {
    }

    /** A device has free storage before the app starts (Robolectric reports none); see META-INF/services. */
    public static final class Storage implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        }
    }

    /** Hands the billing stand-in to the app's bind, as the device would. */
    static void bindBilling(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService());
    }

    /** Starts the activity an intent names, through its lifecycle, as the system would. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what waits on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by the given time. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Drags the time seek bar half a day from the clock: the time chosen stays while the minutes pass. */
    static void assertDraggedTimeStays(Activity activity) {
        DataModel data = ((MoonFactsApp) activity.getApplication()).getData();
        SeekBar bar = activity.findViewById(R.id.seekBarTime);
        Calendar now = Calendar.getInstance(data.getPlace().getTimezone());
        int chosen = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 720) % 1440;
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, chosen, true);
        idleFor(61_000);
        Calendar shown = data.utc2selectedTz(data.getCurrentTimeUTC());
        assertEquals(chosen, shown.get(Calendar.HOUR_OF_DAY) * 60 + shown.get(Calendar.MINUTE));
    }

    /** Picks a menu item that shows a picker and returns the picker's dialog. */
    static AlertDialog picker(FragmentActivity activity, int menuItem, String tag) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A place as the app keeps it, with its zone from the app's zone data (read in first, as the app's start does). */
    public static Place place(String name, double latitude, double longitude, String zone) {
        ZoneInfoDB.getZoneInfoDB().init(RuntimeEnvironment.getApplication().getAssets());
        Place place = new Place();
        place.setName(name);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setTimezone(ZoneInfoDB.getZoneInfoDB().getTimeZone(zone));
        return place;
    }

    /** Gives consent and starts the main screen through its lifecycle. */
    static MainActivity startWithConsent() {
        PrivacyManager.getInstance().setConsent(RuntimeEnvironment.getApplication(), true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Makes the place current as the Places tab does. */
    static void makeCurrent(Place place) {
        DataModel data = ((MoonFactsApp) RuntimeEnvironment.getApplication()).getData();
        data.setPlace(place);
        data.setCurrentLocationSource(LocationSource.LOCATION_PLACES);
    }

    /** Drops the activities started so far (the start's own requests, such as the location permission's). */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Grants the location permission and turns GPS on. */
    static LocationManager gpsOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /** Draws the activity's window into a PNG under target/screenshots. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
