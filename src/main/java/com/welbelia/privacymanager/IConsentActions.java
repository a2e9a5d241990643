package com.welbelia.privacymanager;

import android.app.Activity;

/**
 * What the app does for the buttons of the consent screen.
 */
public interface IConsentActions {
    void updateConsent(Activity owner, boolean consent);

    void upgradeToProVersion(Activity owner);

    void showPrivacyPolicy(Activity owner);
}
