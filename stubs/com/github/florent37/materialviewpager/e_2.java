// Stand-in for the material view pager's unit helper (decompiled name e_2): a(dp, context) gives the
// pixels of dp on the context's display.
package com.github.florent37.materialviewpager;

import android.content.Context;

public final class e_2 {

    private e_2() {
    }

    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
