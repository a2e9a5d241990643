// Stand-in for Play services' com.google.android.gms.common.ConnectionResult (not run here): the result codes used.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
