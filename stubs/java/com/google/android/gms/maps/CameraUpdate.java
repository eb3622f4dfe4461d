// Stand-in for Google Play services maps CameraUpdate: a camera move to a target, optionally with a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update; a null zoom keeps the current one. */
    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target, zoom != null ? zoom : current.zoom);
    }
}
