// Stand-in for Google Play services maps' MarkerOptions: where GoogleMap.addMarker puts the marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }
}
