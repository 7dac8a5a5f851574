// Stand-in for the material view pager's MaterialViewPagerHelper under its decompiled name (c_2):
// a(activity, list, listener) is registerRecyclerView, b(context) gives the header settings of the
// context's MaterialViewPager, or null when its activity shows none.
package com.github.florent37.materialviewpager;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

public final class c_2 {

    private c_2() {
    }

    public static void a(Activity activity, RecyclerView recyclerView, RecyclerView.OnScrollListener onScrollListener) {
        MaterialViewPagerHelper.registerRecyclerView(activity, recyclerView, onScrollListener);
    }

    public static a_2 b(Context context) {
        MaterialViewPager pager = MaterialViewPagerHelper.find(context);
        return pager == null ? null : pager.settings;
    }
}
