// Stand-in for Play services' LocationRequest: interval, fastest interval and priority, and the
// Android location provider the priority stands for.
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_NO_POWER = 105;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

    /** setInterval */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    long getFastestInterval() {
        return Math.min(fastestInterval, interval);
    }

    /** gps for high accuracy, passive for no power, network otherwise */
    String getProvider() {
        if (priority == PRIORITY_HIGH_ACCURACY) {
            return LocationManager.GPS_PROVIDER;
        }
        return priority == PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
