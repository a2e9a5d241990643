/*
 * Hosts the consent screen. initViews installs the toolbar as the action bar and sets the title
 * from the launching intent. onResume calls updateConsent(this, true) and finishes when
 * PrivacyManager reports a pro version and consent actions exist. Back navigation calls quit
 * instead of the default behavior, so leaving the screen ends the app's tasks.
 */
package com.welbelia.privacymanager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.List;

/**
 * This activity shows the privacy consent dialog.
 */
public class ConsentActivity extends AppCompatActivity {

    @SuppressWarnings("WeakerAccess")
    Toolbar toolbar;

    @SuppressWarnings("WeakerAccess")
    protected void initViews() {
        setSupportActionBar(toolbar);
        Bundle bundle = getIntent().getExtras();
        // With no extras the default string is used. Extras that lack "title" pass null to
        // setTitle.
        if (bundle == null) {
            setTitle(R.string.default_title);
        } else {
            setTitle(bundle.getString("title"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrivacyManager privacyManager = PrivacyManager.getInstance();
        // Pro users get consent recorded as true and the screen closes without user input. This
        // requires both a manager and consent actions.
        if (privacyManager != null && privacyManager.isProVersion()) {
            IConsentActions consentActions = privacyManager.getConsentActions();
            if (consentActions != null) {
                consentActions.updateConsent(this, true);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    void quit() {
        // On API 21 and above, every task of the app is finished and removed through
        // ActivityManager. Older versions use finishAffinity on this activity instead.
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.AppTask> tasks = manager.getAppTasks();
                for (ActivityManager.AppTask task : tasks) {
                    task.finishAndRemoveTask();
                }
            }
        } else {
            finishAffinity();
        }
    }
}
