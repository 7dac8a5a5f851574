// Stand-in for Play services' GoogleApiClient (decompiled name com.google.android.gms.common.api.c_2),
// as LocationFetcher calls it: connecting means getting Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class c_2 {

    /** ConnectionCallbacks */
    public interface b_2 {
        /** onConnected */
        void a(Bundle connectionHint);

        /** onConnectionSuspended */
        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c_3 {
        /** onConnectionFailed */
        void a(ConnectionResult result);
    }

    /** Builder */
    public static final class a_2 {
        private final Context context;
        private b_2 callbacks;
        private c_3 failureListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks */
        public a_2 a(b_2 callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /** addOnConnectionFailedListener */
        public a_2 a(c_3 listener) {
            this.failureListener = listener;
            return this;
        }

        /** addApi */
        public a_2 a(Api api) {
            // The Api argument is ignored here, whereas Play services' addApi registers that API
            // with the client.
            return this;
        }

        /** build */
        public c_2 b() {
            return new c_2(context, callbacks, failureListener);
        }
    }

    private final Context context;
    private final b_2 callbacks;
    private final c_3 failureListener;
    private LocationManager locationManager;

    private c_2(Context context, b_2 callbacks, c_3 failureListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failureListener = failureListener;
    }

    /** connect */
    public void e() {
        // Unlike Play services, whose connect returns at once and reports later, this stub calls
        // onConnected or onConnectionFailed before returning, on the calling thread.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            if (failureListener != null) {
                failureListener.a(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        } else if (callbacks != null) {
            callbacks.a((Bundle) null);
        }
    }

    /** disconnect */
    public void g() {
        locationManager = null;
    }

    /** isConnected */
    public boolean i() {
        return locationManager != null;
    }

    /** the connected LocationManager, null when not connected */
    public LocationManager getLocationManager() {
        return locationManager;
    }
}
