// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (Play services maps, not run here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
