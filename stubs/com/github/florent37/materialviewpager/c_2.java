// Stand-in for the material view pager's MaterialViewPagerHelper under its decompiled name (c_2):
// b(context) gives the header settings of the context's MaterialViewPager, or null when its activity
// shows none.
package com.github.florent37.materialviewpager;

import android.content.Context;

public final class c_2 {

    private c_2() {
    }

    public static a_2 b(Context context) {
        MaterialViewPager pager = MaterialViewPagerHelper.find(context);
        return pager == null ? null : pager.settings;
    }
}
