// Stand-in for the desugar runtime's ThrowableExtension (the helper that Android's desugaring puts in
// place of Throwable.printStackTrace); on this host Throwable does the work itself.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
