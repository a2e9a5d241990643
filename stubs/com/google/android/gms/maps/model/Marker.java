// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Play services maps, not run here).
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;

    public Marker(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
