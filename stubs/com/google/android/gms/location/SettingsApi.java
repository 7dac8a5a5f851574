// Stand-in for Play services' SettingsApi: SUCCESS (0) when every requested provider is enabled in
// Android's LocationManager, else RESOLUTION_REQUIRED (6).
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c_2;

public final class SettingsApi {

    SettingsApi() {
    }

    /** checkLocationSettings */
    public PendingResult<LocationSettingsResult> a(c_2 client, LocationSettingsRequest request) {
        LocationManager lm = client.getLocationManager();
        if (lm == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        int code = 0;
        for (LocationRequest r : request.requests) {
            if (!lm.isProviderEnabled(r.getProvider())) {
                code = 6;
            }
        }
        // The code is worked out at once from the providers' enabled flags, while Play services
        // checks asynchronously.
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
