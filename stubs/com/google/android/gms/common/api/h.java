// Stand-in for Play services' result callback (decompiled name com.google.android.gms.common.api.h).
package com.google.android.gms.common.api;

public interface h<R> {

    /** onResult */
    void a(R result);
}
