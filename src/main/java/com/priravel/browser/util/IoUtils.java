package com.priravel.browser.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes c if it is not null; a failure to close is only logged.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.w("IoUtils", "close fail", e);
        }
    }
}
