/*
 * Declares the privacy manager that the apps use. init receives the app name, whether consent is
 * required, and the callbacks that report the network, handle the consent screen's buttons and
 * tell whether the pro version is active. The other methods take a context and return the imprint,
 * the privacy policy link and the titles of both, or they read and store the user's consent.
 */
package com.welbelia.privacymanager;

import android.content.Context;

/**
 * Consent, privacy policy and imprint of an app.
 */
public interface IPrivacyManager {
    void init(String appName, boolean consentRequired, IActiveNetwork activeNetwork, IConsentActions actions, IProVersionState proVersionState);

    String getImprint(Context context);

    String getImprintTitle(Context context);

    String getPrivacyPolicyURL(Context context);

    String getPrivacyPolicyTitle(Context context);

    boolean hasConsent(Context context);

    void setConsent(Context context, boolean hasConsent);
}
