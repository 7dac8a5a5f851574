// Stand-in for the time-zone data start of the java.time backport for Android (decompiled name
// com.d.a.a_2.a(Context)). The build uses the plain backport (org.threeten:threetenbp), whose jar
// carries its own zone data, so there is nothing to load.
package com.d.a;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    public static void a(Context context) {
    }
}
