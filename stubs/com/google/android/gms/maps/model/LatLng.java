// Stand-in for Google Play services maps' LatLng (decompiled field names: a latitude, b longitude).
package com.google.android.gms.maps.model;

public final class LatLng {

    /** latitude */
    public final double a;
    /** longitude */
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }
}
