// Stand-in for App Indexing's com.google.android.gms.appindexing.AppIndex (not served, not run here):
// its API and AppIndexApi, which report nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
