// Stand-in for the crash reporter's start call (decompiled name b.a.a.a.c_2.a(Context, kit)). Plain
// stand-in: it notes that it was started and sends no report anywhere.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public final class c_2 {

    private static boolean started;

    private c_2() {
    }

    public static synchronized void a(Context context, com.b.a.a_2 kit) {
        if (!started) {
            started = true;
            Log.i("c_2", "crash reporting stand-in started for " + context.getPackageName());
        }
    }
}
