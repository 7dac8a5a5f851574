// Stand-in for Google Play services maps' GoogleMap: a(a_2) sets the map-click listener, a(CameraUpdate)
// animates and b(CameraUpdate) moves the camera, addMarker adds a marker. Markers and camera are kept
// as state and nothing is drawn; a tap on MapFragment's view reaches the click listener with the
// position under it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** OnMapClickListener */
    public interface a_2 {
        void a(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private a_2 clickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    GoogleMap() {
    }

    public void a(a_2 listener) {
        this.clickListener = listener;
    }

    public void a(CameraUpdate update) {
        b(update);
    }

    public void b(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /**
     * A tap at (x, y) px on a map view of width x height px: the Mercator position under it, with
     * the camera target in the middle of the view and 256 dp of world width at zoom 0.
     */
    void onTap(float x, float y, int width, int height, float density) {
        if (clickListener == null) {
            return;
        }
        double world = 256 * density * Math.pow(2, zoom);
        double cx = (target.b + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(target.a));
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double px = cx + x - width / 2.0;
        double py = cy + y - height / 2.0;
        double lng = px / world * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        double n = Math.PI - 2 * Math.PI * Math.max(0, Math.min(world, py)) / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        clickListener.a(new LatLng(lat, lng));
    }
}
