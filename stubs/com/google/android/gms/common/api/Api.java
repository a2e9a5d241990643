// Stand-in for Play services' com.google.android.gms.common.api.Api (not run here): names an API for GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
