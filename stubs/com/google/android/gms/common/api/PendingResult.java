// Stand-in for Play services' PendingResult: the result is already known and is handed to the callback.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** setResultCallback */
    public void a(h<? super R> callback) {
        callback.a(result);
    }
}
