/*
 * Drives the About screen of the free app under Robolectric. Each test starts the main activity
 * with consent given, opens About through a menu item and checks tabs, buttons and links by the
 * activities they start. Host starts activities and handles the record of started intents.
 * clickSpan clicks the one link inside a text as a user would. The privacy test ends by starting
 * the main screen again and expects it to send the user to the consent screen.
 */
package com.welbelia.moonfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.welbelia.privacymanager.ConsentActivity_;
import com.welbelia.privacymanager.PrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About screen with its four tabs, in the free version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();

    /** Opens About through an item of the main screen's menu. */
    private AboutActivity openAbout(int menuItem) throws Exception {
        // Host.forgetStarted runs before the menu click, so the next started intent read
        // afterwards is taken as the one the click produced. That intent is started through Host
        // and cast to AboutActivity, and the cast fails if another activity comes first.
        MainActivity main = Host.startWithConsent();
        Host.forgetStarted();
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        return (AboutActivity) Host.start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Requires exactly one ClickableSpan in the whole text and calls its onClick with the view, so
     * the span's own handler starts whatever intent it builds.
     */
    private static void clickSpan(TextView view) {
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
    }

    @Test
    public void infoTabShowsVersionAndOffersUpgradeAndFeedback() throws Exception {
        // Four tabs are expected, the last one titled CREDITS in upper case. The version line is
        // the app name, a space and the version name.
        AboutActivity about = openAbout(R.id.about);

        TabLayout tabs = about.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("CREDITS", tabs.getTabAt(3).getText().toString());
        assertEquals(app.getString(R.string.app_name) + " 1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());

        // The upgrade button must start UpgradeActivity. The review link must start a view of the
        // app's store page.
        about.findViewById(R.id.upgradeButton).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        clickSpan(about.findViewById(R.id.reviewAppText));
        assertEquals("market://details?id=com.welbelia.moonfacts", shadowOf(app).getNextStartedActivity().getDataString());

        TextView feedback = about.findViewById(R.id.emailFeedback);
        assertTrue(feedback.getText().toString().contains("feedback@mail.example"));
        // About is opened again before the feedback link is clicked. The link must start a chooser
        // that wraps a send intent and must finish About.
        about = openAbout(R.id.about);
        clickSpan((TextView) about.findViewById(R.id.emailFeedback));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(about.isFinishing());
    }

    @Test
    public void imprintAndCreditsTabs() throws Exception {
        AboutActivity about = openAbout(R.id.about);
        ((TabLayout) about.findViewById(R.id.tabs)).getTabAt(2).select();
        // Selecting tab 2 shows the imprint, taken from the privacy manager library's own
        // resources rather than the app's.
        assertEquals(app.getString(com.welbelia.privacymanager.R.string.imprint),
                ((TextView) about.findViewById(com.welbelia.privacymanager.R.id.imprintText)).getText().toString());

        ((ViewPager) about.findViewById(R.id.container)).setCurrentItem(3, false);
        boolean creditsShown = false;
        for (Fragment f : about.getSupportFragmentManager().getFragments()) {
            creditsShown |= f instanceof AboutCreditsFragment && f.getView() != null;
        }
        assertTrue(creditsShown);
    }

    @Test
    public void privacyTabCheckboxWithdrawsConsentAndNextStartAsksAgain() throws Exception {
        // The privacy menu item opens About directly on page 1.
        AboutActivity about = openAbout(R.id.privacy);
        assertEquals(1, ((ViewPager) about.findViewById(R.id.container)).getCurrentItem());

        CheckedTextView accepted = about.findViewById(com.welbelia.privacymanager.R.id.acceptedCheckbox);
        // Since consent was given at start, the checkbox row is visible and checked. Clicking it
        // must withdraw consent and close About.
        assertEquals(View.VISIBLE, ((View) accepted.getParent()).getVisibility());
        assertTrue(accepted.isChecked());
        accepted.performClick();

        assertFalse(PrivacyManager.getInstance().hasConsent(app));
        assertTrue(about.isFinishing());
        // A fresh main activity without consent must start ConsentActivity_.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ConsentActivity_.class.getName(), next.getComponent().getClassName());
    }
}
