/*
 * Screen that sells the pro upgrade through the Play in-app billing service (API version 3).
 * onCreate binds to the service, and once it connects, queryPurchases checks on a background
 * thread whether the SKU is already owned. If it is owned, an "already purchased" dialog finishes
 * the activity; otherwise prepareIAB fetches the price and enables the button. Clicking the button
 * starts the buy flow with a fresh random developer payload. onActivityResult accepts the result
 * only if both SKU and payload match. The screen also reports a page view to App Indexing between
 * onStart and onStop.
 */
package com.welbelia.moonfacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends AppCompatActivity {

    private Button mUpgradeNowButton;
    private Activity mActivity;
    /**
     * Null until prepareIAB finds a price. It is written on a background thread and shown on the
     * UI thread via runOnUiThread.
     */
    private String mUpgradePrice;

    private MoonFactsApp mMoonFactsApp;

    /**
     * Set when the service connects and cleared on disconnect. The click handler and the purchase
     * query both depend on it being non-null.
     */
    private com.android.vending.billing.IInAppBillingService mIABService;
    ServiceConnection mIABServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIABService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIABService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);

            if (mIABService != null) {
                // Check whether the pro version has already been purchased
                queryPurchases();
            }
        }
    };
    /**
     * The one product ID used throughout: matched in the owned list, requested in the details
     * query, passed to getBuyIntent, and checked in the purchase result.
     */
    private static final String mSku = "moon_facts_pro";
    /**
     * Regenerated on each click. onActivityResult accepts a purchase only if the returned
     * developerPayload equals this value.
     */
    private String mDeveloperPayload;

    // App Indexing API client
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        setupActionBar();

        mActivity = this;
        mMoonFactsApp = (MoonFactsApp)getApplication();

        mUpgradeNowButton = (Button)findViewById(R.id.upgradeButton);
        // The button is enabled only once a price is known. Otherwise it starts disabled and
        // prepareIAB enables it later.
        if (mUpgradePrice != null) {
            mUpgradeNowButton.setText(String.format(getString(R.string.upgradeNowPrice), mUpgradePrice));
            mUpgradeNowButton.setEnabled(true);
        } else {
            if (mUpgradeNowButton != null) {
                mUpgradeNowButton.setEnabled(false);
            }
        }

        mUpgradeNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the service connects do nothing. A nonzero RESPONSE_CODE from
                // getBuyIntent also ends silently, without starting the flow.
                if (mIABService != null) {
                    try {
                        mDeveloperPayload = UUID.randomUUID().toString();
                        Bundle buyIntentBundle = mIABService.getBuyIntent(
                                 3,
                                getPackageName(),
                                mSku,
                                "inapp",
                                mDeveloperPayload);

                        int response = buyIntentBundle.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Request code 101 is the one onActivityResult looks for. An empty
                            // fill-in intent and zero flags leave the store's intent unchanged.
                            startIntentSenderForResult(
                                    pendingIntent.getIntentSender(),
                                    101,
                                    new Intent(),
                                    0,
                                    0,
                                    0);
                        }
                    } catch (RemoteException | IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Bind to the billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs an explicit package, because since Android 5.0 bindService throws for an
        // implicit intent.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed. The purchase check is then driven by
        // onServiceConnected rather than by onCreate.
        bindService(serviceIntent, mIABServiceConn, Context.BIND_AUTO_CREATE);

        Log.i("MoonFacts", "OnCreate done");

        // Built here but only connected in onStart.
        client = new GoogleApiClient.Builder(this).addApi(com.google.android.gms.appindexing.AppIndex.API).build();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The thread runs the purchase lookup and, when needed, prepareIAB. Both remote calls
     * therefore stay off the UI thread.
     */
    private void queryPurchases() {
        // Note: this should be called from a separate thread due to possible StrictMode policy violations.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A null continuation token asks for the first page of owned items.
                    Bundle ownedItems = mIABService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        for (String sku : skuList) {
                            if (sku.equals(mSku)) {
                                // Marks the app as pro right away. The loop then stops, since only
                                // this one SKU matters.
                                mMoonFactsApp.setProVersion(true);
                                break;
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // A failed or nonzero query leaves the flag unchanged, so the price is still
                // fetched whenever the app is not already pro.
                if (!mMoonFactsApp.isProVersion()) {
                    // Prepare IAB by getting the current price etc.
                    prepareIAB();
                } else {
                    // Pro version already purchased - tell the user just this for him to finish the activity
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setMessage(R.string.alreadyPurchasedMsg);
                                builder.setPositiveButton(R.string.upgradeDone, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mActivity.finish();
                                    }
                                });
                                builder.setTitle(R.string.alreadyPurchased);
                                builder.show();
                            } catch (Exception e) {
                                Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in already purchased alert dialog - %s", e.getMessage()));
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Runs on the queryPurchases thread. Each DETAILS_LIST entry is a JSON string with productId
     * and price. The price is the store's formatted string, and the last entry whose ID matches
     * mSku wins. A null list or nonzero response leaves the button disabled.
     */
    private void prepareIAB() {
        // Get the product info
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(mSku);
        Bundle querySku = new Bundle();
        querySku.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = mIABService.getSkuDetails(3, getPackageName(), "inapp", querySku);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    for (String skuDetailsString : responseList) {
                        JSONObject skuDetailsJSON = new JSONObject(skuDetailsString);
                        String sku = skuDetailsJSON.getString("productId");
                        String price = skuDetailsJSON.getString("price");
                        if (sku.equals(mSku)) {
                            mUpgradePrice = price;
                        }
                    }

                    // Update the upgrade button to reflect the price
                    if (mUpgradePrice != null && mUpgradeNowButton != null) {
                        // Posted to the UI thread because this method runs on a background thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUpgradeNowButton.setText(String.format(getString(R.string.upgradeNowPrice), mUpgradePrice));
                                mUpgradeNowButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == 101) {
            boolean purchaseOK = false;

            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing RESPONSE_CODE extra defaults to 0 and so counts as success if
                    // purchase data is present.
                    int response = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if ((response == 0) && (purchaseData != null)) {
                        try {
                            JSONObject purchaseObject = new JSONObject(purchaseData);
                            String sku = purchaseObject.getString("productId");
                            String payload = purchaseObject.getString("developerPayload");
                            // For example, productId "moon_facts_pro" plus the UUID stored by the
                            // last click gives purchaseOK true. Either a different SKU or a
                            // different payload leaves it false.
                            if (sku.equals(mSku)) {
                                if (payload.equals(mDeveloperPayload)) {
                                    purchaseOK = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (purchaseOK) {
                            // Tell the user everything is fine
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setMessage(R.string.upgradeThankYou);
                                // The pro flag is set only when the user taps the button, not when
                                // the dialog appears.
                                builder.setPositiveButton(R.string.upgradeDone, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MoonFactsApp)getApplication()).setProVersion(true);
                                        mActivity.finish();
                                    }
                                });
                                builder.setTitle(R.string.upgradeComplete);
                                builder.show();
                            } catch (Exception e) {
                                Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in upgrade alert dialog - %s", e.getMessage()));
                            }
                        }
                    }
                }
            }

            // Every other path shows this dialog: a cancelled or failed resultCode, null data, a
            // nonzero response, missing or malformed JSON, or a mismatch. Its button clears the
            // pro flag.
            if (!purchaseOK) {
                // Tell the user that something has failed
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.upgradeFailedMsg);
                    builder.setPositiveButton(R.string.upgradeDone, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MoonFactsApp)getApplication()).setProVersion(false);
                        }
                    });
                    builder.setTitle(R.string.upgradeFailed);
                    builder.show();
                } catch (Exception e) {
                    Log.e("MoonFacts", String.format(Locale.getDefault(), "exception in upgrade alert dialog - %s", e.getMessage()));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIABServiceConn != null) {
            // Releases the connection bound in onCreate. The field is assigned at construction, so
            // this runs on every destroy.
            unbindService(mIABServiceConn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Report the page view to the App Indexing API
        client.connect();
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                "http://schema.org/ViewAction",
                "Upgrade Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.welbelia.moonfacts/http/host/path")
        );
        // Starts the page view that onStop ends.
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // End the page view reported to the App Indexing API
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                "http://schema.org/ViewAction",
                "Upgrade Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.welbelia.moonfacts/http/host/path")
        );
        // Ending needs an action equal to the one started in onStart, so it is rebuilt with the
        // same values. The client is disconnected only after the end call.
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
