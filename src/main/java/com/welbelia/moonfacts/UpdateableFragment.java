/*
 * Base fragment for screens that show moon data and may carry a banner ad. It fetches the
 * application's shared DataModel on attach and again on every resume, then calls updateFields, an
 * empty hook that subclasses can override to refresh their views. The email and tweet texts for
 * sharing come from that model. initAds finds the banner in a given view and either loads a
 * non-personalized request or hides it. After that, onResume, onPause and onDestroy resume, pause
 * and destroy the banner in step with the fragment.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.welbelia.moonfacts.model.DataModel;
import com.welbelia.privacymanager.PrivacyManager;

public class UpdateableFragment extends Fragment {

    /**
     * Null until initAds finds R.id.adView in the view it is given, so every lifecycle method
     * checks it and fragments without a banner are unaffected.
     */
    protected AdView mAdView;
    protected DataModel mData;
    /**
     * Becomes true only when loadAd returns without throwing. No code shown here reads it.
     */
    protected boolean mAdInitialized;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fetched on attach so the sharing getters work even before the first resume.
        mData = ((MoonFactsApp)getActivity().getApplication()).getData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched again on each resume so updateFields reads the application's current model.
        mData = ((MoonFactsApp)getActivity().getApplication()).getData();

        if (mAdView != null) {
            // Pro status is checked on every resume, so a banner loaded earlier is hidden once the
            // user has upgraded while this fragment was paused.
            if (((MoonFactsApp)getActivity().getApplication()).isProVersion()) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.resume();
            }
        }

        // Runs after the data and the banner are handled. The base version does nothing.
        updateFields();
    }

    @Override
    public void onPause() {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onPause()");
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "onDestroy()");
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    public void today(){};

    public void updateFields() {}

    public String getEmailTitle() {
        return mData.getEmailTitleMoon();
    }

    public String getEmailMessage() {
        return mData.getEmailMessageMoon();
    }

    public String getTweet() {
        return mData.getTweetMoon(true);
    }

    public void hideKeyboard() {

    }

    /**
     * Returns without touching mAdView when the fragment has no activity. A request is made only
     * for the free version with privacy consent; in every other case the banner is hidden.
     */
    public void initAds(View view) {
        Activity parent = getActivity();
        if (parent == null) {
            return;
        }
        MoonFactsApp app = (MoonFactsApp)parent.getApplication();

        mAdView = (AdView) view.findViewById(R.id.adView);
        if (!app.isProVersion() && PrivacyManager.getInstance().hasConsent(parent)) {
            if (mAdView != null) {
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.i("MoonFacts", "onFailedToReceiveAd(): " + errorCode);
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.i("MoonFacts", "onAdLoaded()");
                    }
                });

                // Request non-personalized ads and register the test devices
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("41A348A082F460D25F1ED520108C681C")
                        .addTestDevice("ED1E7F36591779C1474AEE38FF3B1FD8")
                        .addTestDevice("8EAC363E27445C04BA1D392CACAE2537")
                        .addTestDevice("46E458716386F6061650DBFB17A1A295")
                        .addTestDevice("7CD36465D74AEDF6B380A6B3D77E8D48")
                        .addTestDevice("C843E53DF7AD9944026D88DB36ADDF46")
                        .addTestDevice("93181C9EC7EB30B7485386663D0D8D72")
                        .addTestDevice("8A20B9C1F5F84F753B8CAAB3EAD870CD")
                        .addTestDevice("383BEF5409BDCD0751E5B9ED0F2263DD")
                        .build();
                // A throwing loadAd is logged and leaves mAdInitialized false, so the screen still
                // works without an ad.
                try {
                    mAdView.loadAd(adRequest);
                    mAdInitialized = true;
                } catch (Exception e) {
                    Log.e("MoonFacts", "Failed to load ads: " + e.getMessage());
                }
            }
        } else {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

}
