// Stand-in for App Indexing's com.google.android.gms.appindexing.Action (not served, not run here): plain, records nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static Action newAction(String actionType, String objectName, Uri objectId, Uri objectAppUri) {
        return new Action();
    }
}
