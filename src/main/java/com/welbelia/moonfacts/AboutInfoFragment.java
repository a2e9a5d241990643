package com.welbelia.moonfacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.welbelia.lunasolcallibrary.ClickSpan;

public class AboutInfoFragment extends Fragment {
    /**
     * All link handlers share this flag, so only the first click of any of them acts. It is never
     * reset, so later clicks are ignored while this fragment instance lives.
     */
    boolean mHandledClick = false;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = inflater.inflate(R.layout.fragment_about_info, container, false);

        final Activity activity = getActivity();

        // If there is no attached activity, the inflated layout is returned with no values filled
        // in.
        if (activity != null) {
            MoonFactsApp app = (MoonFactsApp) activity.getApplication();
            if (app.isProVersion()) {
                LinearLayout ll = (LinearLayout) retVal.findViewById(R.id.upgradeLinearLayout);
                // INVISIBLE, unlike GONE, keeps the upgrade row's space in the layout.
                ll.setVisibility(View.INVISIBLE);
            } else {
                Button button = (Button) retVal.findViewById(R.id.upgradeButton);
                button.setText(getActivity().getString(R.string.upgradePro));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), UpgradeActivity.class);
                        startActivity(intent);
                    }
                });
            }

            PackageInfo pInfo;
            // If the package lookup fails, version stays empty and the text becomes the app name
            // plus a trailing space.
            String version = "";
            try {
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            String verText = app.getAppName() + " " + version;
            TextView appVersion = (TextView) retVal.findViewById(R.id.appVersion);
            appVersion.setText(verText);

            TextView emailFeedback = (TextView) retVal.findViewById(R.id.emailFeedback);
            // This span listener and the plain click listener set later on the same view both
            // check mHandledClick, so one tap sends at most one email.
            ClickSpan.clickify(emailFeedback, "feedback@mail.example", new ClickSpan.OnClickListener() {
                @Override
                public void onClick() {
                    if (!mHandledClick) {
                        mHandledClick = true;
                        sendFeedbackEmail();
                        // Closes the hosting activity after the chooser has been started.
                        activity.finish();
                    }
                }
            });

            TextView rate = (TextView) retVal.findViewById(R.id.reviewAppText);
            // The store rating link appears only when this check returns ConnectionResult.SUCCESS.
            // Otherwise the row is removed from the layout.
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                // The link text is appended to the prompt so clickify finds it in the text and
                // makes it clickable.
                rate.setText(getString(R.string.reviewInStore) + getString(R.string.rateInStoreLink));
                ClickSpan.clickify(rate, getString(R.string.rateInStoreLink), new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick() {
                        if (!mHandledClick) {
                            mHandledClick = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                            startActivity(intent);
                        }
                    }
                });
            } else {
                rate.setVisibility(View.GONE);
            }

            retVal.findViewById(R.id.emailFeedback).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!mHandledClick) {
                        mHandledClick = true;
                        sendFeedbackEmail();
                        getActivity().finish();
                    }
                }
            });
        }

        return retVal;
    }

    /**
     * Builds a subject such as "App V1.2 (Android: 9 - Device: Maker Model)" and offers it in an
     * email chooser.
     */
    private void sendFeedbackEmail() {
        Activity activity = getActivity();

        if (activity != null) {
            String version = ((MoonFactsApp) activity.getApplication()).getAppName();
            try {
                String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                // If the lookup fails, the subject keeps only the app name, with no " V" part.
                version += " V" + appVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String release = Build.VERSION.RELEASE;
            String device = "Device: " + Build.MANUFACTURER + " " + Build.MODEL;

            String subject = version + " (Android: " + release + " - " + device + ")";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@mail.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            try {
                // If no app can handle the send, a toast is shown instead of crashing.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.sendEmail)));
            }
            catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
