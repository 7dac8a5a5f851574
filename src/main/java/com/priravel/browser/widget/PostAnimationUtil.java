/*
 * Runs the Runnable on the view's next animation frame through View.postOnAnimation (API 16).
 */
package com.priravel.browser.widget;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class PostAnimationUtil {
    public static void postOnAnimation(View v, Runnable runnable) {
        v.postOnAnimation(runnable);
    }

}
