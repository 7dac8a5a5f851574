// Stand-in for Play services' availability check (decompiled name com.google.android.gms.common.b_2):
// available when the device has Android's LocationManager, which the stand-in location API uses.
package com.google.android.gms.common;

import android.content.Context;

public class b_2 {

    private static final b_2 INSTANCE = new b_2();

    /** instance */
    public static b_2 a() {
        return INSTANCE;
    }

    /** availability code: SUCCESS or SERVICE_MISSING */
    public int a(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** text of a code */
    public String c(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
