// Stand-in for App Indexing's com.google.android.gms.appindexing.AppIndexApi (not served, not run here):
// start and end of a page view, which report nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
