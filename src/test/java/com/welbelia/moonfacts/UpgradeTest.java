/*
 * Opens UpgradeActivity after billing is bound through Host. With no purchase reported, the
 * upgrade button must stay disabled with its "upgrade now" text, and clicking it must leave the
 * app free.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upgrade screen against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void showsTheUnpaidStateAndTheAppStaysFree() throws Exception {
        MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
        Host.bindBilling(app);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Host.idle();
        // Idling both before and after a half-second wait lets work posted after the first idle
        // still run before the checks.
        Thread.sleep(500);
        Host.idle();

        Button button = upgrade.findViewById(R.id.upgradeButton);
        assertFalse(button.isEnabled());
        assertEquals(app.getString(R.string.upgradeNow), button.getText().toString());
        // A click on the disabled button must not turn on the pro version.
        button.performClick();
        assertFalse(app.isProVersion());
    }
}
