// Stand-in for Play services' LocationServices (decompiled name com.google.android.gms.location.e_2):
// the API token, the fused location API and the settings API, on Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class e_2 {

    /** API */
    public static final Api a = new Api();

    /** FusedLocationApi */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();

    /** SettingsApi */
    public static final SettingsApi d = new SettingsApi();

    private e_2() {
    }
}
