// Stand-in for Play services' LocationSettingsRequest and its builder (decompiled name a_2).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the requests; unlike Play services, this builder has no setAlwaysShow.
 */
public final class LocationSettingsRequest {

    /** Builder */
    public static final class a_2 {
        private final List<LocationRequest> requests = new ArrayList<>();

        /** addLocationRequest */
        public a_2 a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** build */
        public LocationSettingsRequest a() {
            return new LocationSettingsRequest(requests);
        }
    }

    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = new ArrayList<>(requests);
    }
}
