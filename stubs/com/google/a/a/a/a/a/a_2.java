// Stand-in for the desugar runtime's ThrowableExtension under its decompiled name
// (com.google.a.a.a.a.a.a_2.a = ThrowableExtension.printStackTrace).
package com.google.a.a.a.a.a;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public final class a_2 {

    private a_2() {
    }

    public static void a(Throwable throwable) {
        ThrowableExtension.printStackTrace(throwable);
    }
}
