/*
 * Checks Settings opened from the main menu under a German locale, with Berlin current. The app
 * page's choices are written into the shared DataModel. They then show in the page's sample text
 * and on the main screen's Moon tab. A reset, once confirmed, brings back KM, EOTFormat.MS and DMS
 * and re-checks the matching radio buttons. Reset is exercised both through the page's button and
 * through the activity's buttonReset, on the app page and on the widgets page. Each time, a
 * cancelled dialog must be followed by a new one on the next tap.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.GeoCoordinateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the main menu: the app page's formats change what is shown, and reset restores the defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsTest {

    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Starts the app on Berlin and opens Settings from its menu. */
    private SettingsActivity openFromTheMenu() throws Exception {
        main = Host.startWithConsent();
        Host.makeCurrent(Host.place("Berlin", 52.52, 13.40, "Europe/Berlin"));
        Host.forgetStarted();
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        // Host.start builds the settings activity from the intent the menu click started.
        return (SettingsActivity) Host.start(shadowOf(app).getNextStartedActivity());
    }

    private static void yes() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void appPageChangesFormatsAndResetRestoresDefaults() throws Exception {
        SettingsActivity settings = openFromTheMenu();
        DataModel data = app.getData();
        // The default unit is KM, so the reset later has a known value to return to.
        assertEquals(DataModel.DistUnit.KM, data.getDistUnit());

        ((RadioButton) settings.findViewById(R.id.radioDistUnitMI)).performClick();
        ((RadioButton) settings.findViewById(R.id.radioEotFormatDec)).performClick();
        // Choosing UTM also unchecks the DMS button, which is checked just below.
        settings.findViewById(R.id.radioGeoCoordFormatUTM).performClick();
        assertEquals(DataModel.DistUnit.MI, data.getDistUnit());
        assertEquals(DataModel.EOTFormat.Dec, data.getEotFormat());
        assertEquals(GeoCoordinateFormatter.Format.UTM, data.getGeoCoordFormat());
        assertTrue(((TextView) settings.findViewById(R.id.distUnitSample)).getText().toString()
                .endsWith(app.getString(R.string.distUnitAbbrevMI)));
        assertFalse(((RadioButton) settings.findViewById(R.id.radioGeoCoordLatLonFormatDMS)).isChecked());
        // back on the main screen, the Moon tab gives the distance in miles
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        Host.idle();
        assertTrue(((TextView) main.findViewById(R.id.DetailsMoonDistanceValue)).getText().toString()
                .endsWith(app.getString(R.string.distUnitAbbrevMI)));

        // a dialog cancelled with back or a tap outside comes again on the next tap
        settings.findViewById(R.id.resetButton).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        // cancel() dismisses the dialog as back or a tap outside would, without pressing either
        // button.
        cancelled.cancel();
        Host.idle();
        settings.findViewById(R.id.resetButton).performClick();
        // A new dialog object must appear, not the cancelled one shown again.
        assertNotSame(cancelled, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(DataModel.DistUnit.KM, data.getDistUnit());
        assertEquals(DataModel.EOTFormat.MS, data.getEotFormat());
        assertEquals(GeoCoordinateFormatter.Format.DMS, data.getGeoCoordFormat());
        // The page's buttons follow the reset, so it shows the defaults rather than the last
        // choice.
        assertTrue(((RadioButton) settings.findViewById(R.id.radioDistUnitKM)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radioGeoCoordLatLonFormatDMS)).isChecked());
        assertTrue(((TextView) settings.findViewById(R.id.distUnitSample)).getText().toString()
                .endsWith(app.getString(R.string.distUnitAbbrevKM)));
    }

    @Test
    public void activityResetRefreshesTheAppPageAndWorksOnTheWidgetsPage() throws Exception {
        // the activity's own reset (buttonReset, for a layout's onClick), which refreshes the page shown
        SettingsActivity settings = openFromTheMenu();
        ((RadioButton) settings.findViewById(R.id.radioDistUnitMI)).performClick();
        // null is passed as the clicked view.
        settings.buttonReset(null);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.cancel();
        Host.idle();
        settings.buttonReset(null);
        assertNotSame(cancelled, ShadowDialog.getLatestDialog());
        yes();
        assertEquals(DataModel.DistUnit.KM, app.getData().getDistUnit());
        // The app page is refreshed by the activity's own reset, so the KM button is checked
        // again.
        assertTrue(((RadioButton) settings.findViewById(R.id.radioDistUnitKM)).isChecked());

        ActionBar actionBar = settings.getSupportActionBar();
        // Tab 1 of Settings is the widgets page, where buttonReset must also work.
        actionBar.selectTab(actionBar.getTabAt(1));
        Host.idle();
        settings.buttonReset(null);
        Dialog asked = ShadowDialog.getLatestDialog();
        yes();
        // the reset ran to its end, so the next one asks again
        settings.buttonReset(null);
        // The confirmed reset must not leave the next tap without a dialog.
        assertNotSame(asked, ShadowDialog.getLatestDialog());
    }
}
