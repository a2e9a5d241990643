/*
 * Lets callers ask, for a given context, whether a network connection is available.
 */
package com.welbelia.privacymanager;

import android.content.Context;

public interface IActiveNetwork {
    boolean isConnected(Context context);
}
