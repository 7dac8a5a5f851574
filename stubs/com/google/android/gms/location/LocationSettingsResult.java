// Stand-in for Play services' LocationSettingsResult.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Holds only a status, with no LocationSettingsStates as in Play services.
 */
public final class LocationSettingsResult {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    /** getStatus */
    public Status e() {
        return status;
    }
}
