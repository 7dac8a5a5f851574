// Stand-in for Google Play services maps' CameraUpdate, made by CameraUpdateFactory: where the camera
// is to look, and at which zoom (NaN keeps the zoom it has).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
