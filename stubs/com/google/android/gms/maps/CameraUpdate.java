// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Play services maps, not run here):
// a new target and/or zoom to apply to the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition(mTarget != null ? mTarget : camera.target,
                mZoom != null ? mZoom : camera.zoom, camera.tilt, camera.bearing);
    }
}
