// Stand-in for Play services' ConnectionResult, as LocationFetcher calls it (the stand-in client
// hands on to Android's LocationManager).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + b_2.a().c(statusCode) + "}";
    }
}
