// Stand-in for Google Play services maps' Marker: keeps its position and visibility (a(boolean) is
// setVisible) as state; nothing is drawn. remove() takes it off the map that made it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }

    public void a(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
