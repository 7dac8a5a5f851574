/*
 * Picks a browser to hand off to: checks two fixed package names in order and returns the first
 * one the package manager can launch, or null when neither is installed.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

public class BrowserLocator {

    @Nullable
    public static String findBrowserPackage(Context context) {
        PackageManager manager = context.getPackageManager();
        if (manager.getLaunchIntentForPackage("com.android.chrome") != null) {
            return "com.android.chrome";
        }
        if (manager.getLaunchIntentForPackage("com.android.browser") != null) {
            return "com.android.browser";
        }

        return null;
    }

}
