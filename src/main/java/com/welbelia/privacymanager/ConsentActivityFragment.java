/*
 * Holds the consent screen's button actions. Each one fetches the consent actions from
 * PrivacyManager and forwards the call: show the policy, grant consent, decline, or upgrade. Each
 * call is skipped when getConsentActions returns null.
 */
package com.welbelia.privacymanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ConsentActivityFragment extends Fragment {

    protected void showPrivacyPolicyButton() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        IConsentActions consentActions = privacyManager.getConsentActions();
        // With no consent actions registered, the button does nothing.
        if (consentActions != null) {
            consentActions.showPrivacyPolicy(getActivity());
        }
    }

    protected void doConsent() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        IConsentActions consentActions = privacyManager.getConsentActions();
        if (consentActions != null) {
            consentActions.updateConsent(getActivity(), true);
        }
    }

    protected void noConsent() {
        FragmentActivity activity = getActivity();
        // A detached fragment does nothing. Otherwise consent is set to false, and the host is
        // cast to ConsentActivity to quit the app. Any other host activity would fail the cast.
        if (activity != null) {
            PrivacyManager privacyManager = PrivacyManager.getInstance();
            IConsentActions consentActions = privacyManager.getConsentActions();
            if (consentActions != null) {
                consentActions.updateConsent(activity, false);
            }
            ((ConsentActivity)activity).quit();
        }
    }

    protected void upgradeToProVersion() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        IConsentActions consentActions = privacyManager.getConsentActions();
        if (consentActions != null) {
            consentActions.upgradeToProVersion(getActivity());
        }
    }
}
