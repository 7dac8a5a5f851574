/*
 * Schedules a callback for the next animation frame.
 */
package com.priravel.browser.widget;

import android.view.View;

public class ViewPostHelper {

    public static void postOnAnimation(View view, Runnable callback) {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            PostAnimationUtil.postOnAnimation(view, callback);
        } else {
            // On older APIs this waits 16 ms, roughly one frame.
            view.postDelayed(callback, 16);
        }
    }
}
