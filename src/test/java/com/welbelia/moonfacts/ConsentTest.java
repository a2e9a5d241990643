/*
 * Tests of the consent screen run the app under Robolectric the way a first start does. Each test
 * binds billing, builds MainActivity, takes the ConsentActivity_ intent it queues, and then
 * presses that screen's buttons or back key. Results are read from PrivacyManager.hasConsent, from
 * the app's queue of started-activity intents, and from a registered app task that records whether
 * it was finished and removed. InAppBillingService.paid is a static flag shared by every test in
 * the JVM, so it is reset after each one.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.moonfacts.model.Place;
import com.welbelia.privacymanager.ConsentActivity_;
import com.welbelia.privacymanager.PrivacyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The consent screen, as a user meets it at the start of the free version. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * JUnit makes a new instance for each test, so this field always holds the application
     * Robolectric set up for the current test.
     */
    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
    private final PrivacyManager privacy = PrivacyManager.getInstance();

    @Before
    public void setUp() {
        // The bind has to be registered before any activity is built; otherwise the app's billing
        // bind finds no service.
        Host.bindBilling(app);
    }

    @After
    public void tearDown() {
        // Only proVersionCountsAsConsent sets this static flag, and without the reset the pro
        // state could carry over into later tests.
        InAppBillingService.paid = false;
    }

    /** Class names of the activities started since the last look. */
    private List<String> started() {
        // The loop drains the queue, so a second call only sees activities started after the first
        // call.
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents with no component are recorded by their toString so that implicit starts
            // still appear in the list.
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.toString());
        }
        return names;
    }

    /** Starts the app as the launcher does, and then the consent screen it asks for. */
    private ConsentActivity_ startAndGetConsent() throws Exception {
        // setup() runs the whole lifecycle; with no consent stored, MainActivity queues the
        // consent screen during it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if anything other than the consent screen was queued first, which keeps later
        // steps from acting on the wrong screen.
        assertEquals(ConsentActivity_.class.getName(), intent.getComponent().getClassName());
        return (ConsentActivity_) Host.start(intent);
    }

    /** An app task the system would finish when the app quits. */
    private ShadowAppTask appTask() {
        // The task list is replaced with this single task, so a finishAndRemoveTask call from the
        // consent screen can be seen on its shadow.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        return Shadow.extract(task);
    }

    @Test
    public void acceptStoresConsentAndMainScreenStays() throws Exception {
        // Permission and GPS are set up before the start so the main screen that comes after the
        // consent reaches its GPS dialog.
        Host.gpsOn();
        startAndGetConsent().findViewById(R.id.consentButton).performClick();

        assertTrue(privacy.hasConsent(app));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With CLEAR_TOP, the consent screen is removed from the stack above the new main screen
        // rather than left behind it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity screen = (MainActivity) Host.start(main);
        assertFalse(started().contains(ConsentActivity_.class.getName()));

        // the new main screen is the one the GPS dialog serves: "Select city" shows its places
        app.getData().addPlace(new Place());
        // Adding a place and letting five seconds of looper time pass gives the GPS dialog time to
        // appear; its positive button then switches to tab 4, the Places tab.
        Host.idleFor(5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(4, screen.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void firstStartOpensConsentWithAppTitleAndNoThanksQuitsWithoutConsent() throws Exception {
        // The task must be registered before the consent screen starts so the quit is recorded on
        // it.
        ShadowAppTask task = appTask();
        ConsentActivity_ consent = startAndGetConsent();
        assertEquals(app.getString(R.string.app_name), consent.getSupportActionBar().getTitle().toString());
        assertFalse(privacy.hasConsent(app));
        consent.findViewById(R.id.noThanksButton).performClick();

        assertTrue(task.isFinishedAndRemoved());
        assertFalse(privacy.hasConsent(app));
        // An empty queue shows the quit opened no other screen.
        assertTrue(started().isEmpty());
    }

    @Test
    public void backKeyQuitsToo() throws Exception {
        ShadowAppTask task = appTask();
        startAndGetConsent().onBackPressed();

        assertTrue(task.isFinishedAndRemoved());
        assertFalse(privacy.hasConsent(app));
    }

    @Test
    public void showPrivacyPolicyOpensAboutOnPolicyTab() throws Exception {
        startAndGetConsent().findViewById(R.id.showPrivacyPolicyButton).performClick();

        Activity about = Host.start(shadowOf(app).getNextStartedActivity());
        assertTrue(about instanceof AboutActivity);
        // Pager item 1 of AboutActivity holds the privacy policy.
        assertEquals(1, ((ViewPager) about.findViewById(R.id.container)).getCurrentItem());
        WebView policy = about.findViewById(R.id.privacyWebView);
        // With the default network, the policy page is the remote English one.
        assertEquals("https://www.example.com/app_privacy/MoonFacts/privacy_policy_en.html", shadowOf(policy).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkThePolicyComesFromTheAssets() throws Exception {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        String url = privacy.getPrivacyPolicyURL(app);

        String assets = "file:///android_asset/";
        assertTrue(url, url.startsWith(assets));
        // AssetManager.open throws if the file is missing, so this proves the asset URL points at
        // a bundled file.
        assertNotNull(app.getAssets().open(url.substring(assets.length())));
    }

    @Test
    public void upgradeOpensUpgradeScreenAndStaysFree() throws Exception {
        startAndGetConsent().findViewById(R.id.upgradeProButton).performClick();

        Activity upgrade = Host.start(shadowOf(app).getNextStartedActivity());
        assertTrue(upgrade instanceof UpgradeActivity);
        assertFalse(upgrade.isFinishing());
        assertFalse(app.isProVersion());
        assertFalse(privacy.hasConsent(app));
    }

    @Test
    public void proVersionCountsAsConsent() throws Exception {
        // The billing service reads this flag when the upgrade screen queries it.
        InAppBillingService.paid = true;
        Robolectric.buildActivity(UpgradeActivity.class).setup();
        // Polls for up to 100 rounds of 20 ms (about two seconds), running the looper each round,
        // since the pro state is set only after the billing answer has been handled.
        for (int i = 0; i < 100 && !app.isProVersion(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertTrue(app.isProVersion());
        // Drains what the upgrade screen queued, so the next check only sees MainActivity's
        // starts.
        started();

        assertTrue(privacy.hasConsent(app));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(started().contains(ConsentActivity_.class.getName()));
        // When consent already exists, ConsentActivity_ finishes itself during its own setup.
        assertTrue(Robolectric.buildActivity(ConsentActivity_.class).setup().get().isFinishing());
    }
}
