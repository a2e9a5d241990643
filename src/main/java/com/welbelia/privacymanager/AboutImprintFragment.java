/*
 * Shows the imprint text obtained from the PrivacyManager singleton in a TextView. Nothing is set
 * if no instance is available.
 */
package com.welbelia.privacymanager;

import android.support.v4.app.Fragment;
import android.widget.TextView;

public class AboutImprintFragment extends Fragment {

    TextView imprintText;

    void initViews() {
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        if (privacyManager != null) {
            imprintText.setText(privacyManager.getImprint(getContext()));
        }
    }
}
