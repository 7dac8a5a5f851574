// Stand-in for Play services' Api token (LocationServices.API), which the client builder is given.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
