// Stand-in for Google Play services maps' OnMapReadyCallback, called by MapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
