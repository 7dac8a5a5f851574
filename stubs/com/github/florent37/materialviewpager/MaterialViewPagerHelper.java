// Stand-in for the material view pager's MaterialViewPagerHelper. registerRecyclerView adds the
// caller's scroll listener to the list and lets the activity's MaterialViewPager follow the list's
// scrolling with its header.
package com.github.florent37.materialviewpager;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class MaterialViewPagerHelper {

    /** weak both ways: the pager holds its activity */
    private static final Map<Activity, WeakReference<MaterialViewPager>> pagers =
            new WeakHashMap<Activity, WeakReference<MaterialViewPager>>();

    private MaterialViewPagerHelper() {
    }

    public static void registerRecyclerView(final Activity activity, RecyclerView recyclerView,
            RecyclerView.OnScrollListener onScrollListener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                MaterialViewPager pager = find(activity);
                if (pager != null) {
                    pager.onListScrolled(dy);
                }
            }
        });
        if (onScrollListener != null) {
            recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    /** The MaterialViewPager shown in the activity of context, or null. */
    static synchronized MaterialViewPager find(Context context) {
        Activity activity = activityOf(context);
        WeakReference<MaterialViewPager> pager = activity == null ? null : pagers.get(activity);
        return pager == null ? null : pager.get();
    }

    static synchronized void register(MaterialViewPager pager) {
        Activity activity = activityOf(pager.getContext());
        if (activity != null) {
            pagers.put(activity, new WeakReference<MaterialViewPager>(pager));
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
