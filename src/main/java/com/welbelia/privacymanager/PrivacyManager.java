/*
 * Keeps one lazily created shared instance whose app name, consent-required flag and collaborators
 * are set by init. Imprint, titles and privacy-policy location come from string resources; the
 * policy is a remote URL when the network callback reports a connection, otherwise a local asset
 * path. Consent and its timestamp persist in default shared preferences, and a pro version counts
 * as consent. Before init, the policy URL is empty and the pro check is false.
 */
package com.welbelia.privacymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrivacyManager implements IPrivacyManager {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static PrivacyManager instance;
    private static final String KEY_HAS_CONSENT = "key_has_consent";
    private static final String KEY_CONSENT_DATE = "key_consent_date";
    private IProVersionState proVersionState;
    private IActiveNetwork activeNetwork;
    private IConsentActions consentActions;
    private String appName;
    /**
     * Only reported by isConsentRequired; hasConsent does not consult it.
     */
    private boolean consentRequired;


    public static PrivacyManager getInstance() {
        if (instance == null) {
            instance = new PrivacyManager();
        }
        return instance;
    }

    @Override
    public void init(final String appName,final boolean consentRequired, IActiveNetwork activeNetwork, IConsentActions actions, IProVersionState proVersionState) {
        this.appName = appName;
        this.consentRequired = consentRequired;
        this.activeNetwork = activeNetwork;
        this.consentActions = actions;
        this.proVersionState = proVersionState ;
    }

    boolean isProVersion()
    {
        // Until init supplies a non-null state, the app is treated as not pro.
        return ((proVersionState!=null) && proVersionState.isProVersion());
    }
    @Override
    public String getImprint(Context context) {
        if (context == null) return "";
        return context.getString(R.string.imprint);
    }

    @Override
    public String getImprintTitle(Context context) {
        if (context == null) return "";
        return context.getString(R.string.imprint_title);
    }

    // ============================================================================================
    //region Privacy Policy
    // ============================================================================================
    @Override
    public String getPrivacyPolicyURL(Context context)
    {
        String urlPrivacyPolicy= "";
        // Without init there is no network callback, so an empty string is returned instead of a
        // URL.
        if ((context == null) || (activeNetwork == null)) {
            return urlPrivacyPolicy;
        }
        // Default-locale language code, such as "de", fills the last format slot in both branches.
        final String language = Locale.getDefault().getLanguage();
        // Get content based on the current network connection state
        if (activeNetwork.isConnected(context)) {
            urlPrivacyPolicy=  String.format(context.getString(R.string.privacy_policy_base_url), appName, language);
        } else {
                urlPrivacyPolicy= String.format(context.getString(R.string.privacy_policy_asset_dir), language);
        }
        return  urlPrivacyPolicy;
    }

    @Override
    public String getPrivacyPolicyTitle(Context context) {
        if (context == null) return "";
        return context.getString(R.string.privacy_title);
    }
    //endregion


    public boolean isConsentRequired() { return consentRequired; }

    @Override
    public boolean hasConsent(Context context)
    {
        // A pro version counts as consent without reading preferences; otherwise a never-stored
        // key yields false.
        boolean hasConsent =isProVersion();
        if (hasConsent == false) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                hasConsent = preferences.getBoolean(KEY_HAS_CONSENT, false);
            }
        }
        return hasConsent;
    }

    @Override
    public void setConsent(Context context, final boolean hasConsent)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean(KEY_HAS_CONSENT, hasConsent);
            // Epoch milliseconds, rewritten on every call, including when consent is withdrawn.
            edit.putLong(KEY_CONSENT_DATE, Calendar.getInstance().getTime().getTime());
            edit.apply();
        }
    }

    public String getFormattedConsentDate(Context context) {
        String formattedDate = "-";
        SharedPreferences preferences = (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
        if ((preferences != null) && (context != null)) {
            // If consent was never stored, 0 formats as the epoch date; "-" appears only for a
            // null context.
            long unixTime = preferences.getLong(KEY_CONSENT_DATE, 0);
            Date date = new Date(unixTime);
            // Short date style with medium time style in the default locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
            formattedDate = dateFormat.format(date);
        }
        return formattedDate;
    }

    public IConsentActions getConsentActions() {
        return this.consentActions;
    }
}
