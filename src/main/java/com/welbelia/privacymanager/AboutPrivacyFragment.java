/*
 * Shows the privacy policy in a WebView whose address comes from PrivacyManager. It also offers a
 * checked item that withdraws consent. initViews disables caching, loads the policy and routes
 * link clicks. It then shows or hides the consent row based on pro status and consent state. A
 * click on the checkbox clears consent and finishes the host activity.
 */
package com.welbelia.privacymanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class AboutPrivacyFragment extends Fragment {

    WebView privacyWebView;

    CheckedTextView acceptedCheckbox;

    LinearLayout acceptedLayout;

    @SuppressLint("SetJavaScriptEnabled")
    void initViews() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        if (privacyManager != null) {
            // App cache and cache mode are both turned off, so the policy page is fetched fresh
            // rather than served from the WebView cache.
            privacyWebView.getSettings().setAppCacheEnabled(false);
            privacyWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            privacyWebView.loadUrl(privacyManager.getPrivacyPolicyURL(getContext()));
            privacyWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // URLs containing app_privacy stay inside the WebView. Any other URL goes to
                    // an ACTION_VIEW intent. Both branches return true, so the WebView never loads
                    // an external link itself.
                    if (url.contains("app_privacy")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        // open in browser
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // no app opens this link
                        }
                        return true;
                    }
                }
            });
            // The consent row is hidden for pro users, when no consent is required, or when
            // consent is required but not given. It is shown only for a non-pro user who is
            // required to consent and has done so, together with the formatted consent date.
            if (privacyManager.isProVersion() || !privacyManager.isConsentRequired() || privacyManager.isConsentRequired() && !privacyManager.hasConsent(getActivity())) {
                acceptedLayout.setVisibility(View.GONE);
            } else {
                acceptedCheckbox.setChecked(privacyManager.hasConsent(getActivity()));
                acceptedCheckbox.setText(String.format(getString(R.string.accepted), privacyManager.getFormattedConsentDate(getActivity())));
            }
        }
    }

    void acceptedCheckboxClicked() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        if (privacyManager != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // This sets consent to false and then finishes the activity, so a click always
                // withdraws consent and leaves the screen.
                privacyManager.setConsent(activity, false);
                activity.finish();
            }
        }
    }
}
