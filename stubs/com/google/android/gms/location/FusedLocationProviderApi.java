// Stand-in for Play services' FusedLocationProviderApi, handing on to Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.c_2;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public final class FusedLocationProviderApi {

    private final Map<d_2, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(c_2 client) {
        LocationManager lm = client.getLocationManager();
        if (lm == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return lm;
    }

    /** requestLocationUpdates, delivered on the calling thread's looper (main looper if it has none) */
    public void a(c_2 client, LocationRequest request, final d_2 listener) {
        LocationListener l = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.a(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (listeners) {
            listeners.put(listener, l);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // Unlike the Play services fused provider, which blends several sources, updates come from
        // the one LocationManager provider that the priority names. They arrive at most as often
        // as the fastest interval, with no minimum distance.
        manager(client).requestLocationUpdates(request.getProvider(), request.getFastestInterval(), 0f, l, looper);
    }

    /** removeLocationUpdates */
    public void a(c_2 client, d_2 listener) {
        LocationListener l;
        synchronized (listeners) {
            l = listeners.remove(listener);
        }
        if (l != null) {
            manager(client).removeUpdates(l);
        }
    }

    /** getLastLocation: the newest last known fix of the enabled providers */
    public Location a(c_2 client) {
        LocationManager lm = manager(client);
        Location best = null;
        // The newest fix among the enabled providers is chosen here, where Play services returns
        // its own fused last location.
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }
}
