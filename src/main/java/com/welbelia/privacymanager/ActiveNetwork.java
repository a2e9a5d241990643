package com.welbelia.privacymanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, from the active network of the ConnectivityManager.
 */
public class ActiveNetwork implements IActiveNetwork {

    @Override
    public boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
