/*
 * Sets up process-wide services once, when the app starts. It opens a file log in the app's files
 * directory and initialises the privacy manager with callbacks for consent changes, upgrade
 * requests and privacy-policy requests. It then creates and initialises the shared DataModel that
 * activities reach through getData. Pro status is both read from and written to that model.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.welbelia.moonfacts.logging.FileLog;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.privacymanager.ActiveNetwork;
import com.welbelia.privacymanager.IConsentActions;
import com.welbelia.privacymanager.PrivacyManager;

public class MoonFactsApp extends Application {
	
	public static final String TAG = "MoonFacts";
	/**
	 * Global logging switch that the views check; as a static boolean it is false unless something
	 * sets it.
	 */
	public static boolean DO_LOG;
	
	private DataModel mData;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		FileLog.open(getFilesDir() + "/log.file");
		PrivacyManager.getInstance().init(TAG, true,
						new ActiveNetwork(), new IConsentActions() {

					@Override
					public void updateConsent(Activity owner, boolean consent) {
						// Consent is stored before any restart, so the restarted MainActivity
						// already sees the new value.
						PrivacyManager.getInstance().setConsent(getApplicationContext(), consent);
						if (consent && owner != null) {
							// Start main task again:
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							// CLEAR_TOP together with NEW_TASK brings MainActivity forward and
							// removes any activities above it, so the main screen starts again
							// under the new consent.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							owner.startActivity(intent);
						}
					}

					@Override
					public void upgradeToProVersion(Activity owner) {
						if (owner != null) {
							Intent intent = new Intent(getApplicationContext(), UpgradeActivity.class);
							owner.startActivity(intent);
						}
					}

					@Override
					public void showPrivacyPolicy(Activity owner) {
						if (owner != null) {
							Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
							intent.putExtra("tab_idx", 1); // open the privacy policy tab
							owner.startActivity(intent);
						}
					}
				},
				() -> mData.isProVersion());
		
		mData = new DataModel();
		mData.init(this);		
	}
	
	@Override
    public void onTerminate() {
		super.onTerminate();
    }
    
	public DataModel getData() {
		return mData;
	}
	
	public boolean isProVersion() {
		// Delegates to the model, so it can only work after onCreate has assigned mData.
		return mData.isProVersion();
	}

	public void setProVersion(boolean newProVersion) {
		mData.setProVersion(newProVersion);
	}

	public String getAppName() {
		return getString(getAppNameId());
	}
	
	public int getAppNameId() {
		// Pro and standard builds show different app names; getAppName resolves whichever id is
		// chosen here.
		return isProVersion() ? R.string.app_name_pro : R.string.app_name;
	}
}
