package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.moonfacts.model.GeoCoordinateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings app page: formats change what is shown, and reset restores the defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsTest {

    @Test
    public void appPageChangesFormatsAndResetRestoresDefaults() {
        MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DataModel data = app.getData();
        data.reload(settings);
        assertEquals(DataModel.DistUnit.KM, data.getDistUnit());

        ((RadioButton) settings.findViewById(R.id.radioDistUnitMI)).performClick();
        ((RadioButton) settings.findViewById(R.id.radioEotFormatDec)).performClick();
        settings.findViewById(R.id.radioGeoCoordFormatUTM).performClick();
        assertEquals(DataModel.DistUnit.MI, data.getDistUnit());
        assertEquals(DataModel.EOTFormat.Dec, data.getEotFormat());
        assertEquals(GeoCoordinateFormatter.Format.UTM, data.getGeoCoordFormat());
        assertTrue(((TextView) settings.findViewById(R.id.distUnitSample)).getText().toString()
                .endsWith(app.getString(R.string.distUnitAbbrevMI)));
        assertFalse(((RadioButton) settings.findViewById(R.id.radioGeoCoordLatLonFormatDMS)).isChecked());

        settings.findViewById(R.id.resetButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DataModel.DistUnit.KM, data.getDistUnit());
        assertEquals(DataModel.EOTFormat.MS, data.getEotFormat());
        assertEquals(GeoCoordinateFormatter.Format.DMS, data.getGeoCoordFormat());
        assertTrue(((RadioButton) settings.findViewById(R.id.radioDistUnitKM)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radioGeoCoordLatLonFormatDMS)).isChecked());
        assertTrue(((TextView) settings.findViewById(R.id.distUnitSample)).getText().toString()
                .endsWith(app.getString(R.string.distUnitAbbrevKM)));
    }
}
