/*
 * Opens a DiskLruCache in a named folder under the app's cache folder. Before that, the folder is
 * cleared whenever the version number stored in its version file differs from the one asked for.
 */
package com.priravel.browser.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DiskCacheFactory {
    /**
     * Opens the cache in the app's cache folder under name. A cache written with another version
     * is emptied first.
     */
    public static DiskLruCache createCache(Context context, String name, int maxEntries,
                                           long maxBytes, int version) {
        File dir = new File(context.getCacheDir(), name);
        File versionFile = new File(dir, "version");
        String stored = null;
        try {
            // With no version file, stored stays null and never equals the requested version, so
            // the folder is set up and marked afresh.
            if (versionFile.exists()) {
                byte[] data = new byte[(int) versionFile.length()];
                FileInputStream in = new FileInputStream(versionFile);
                try {
                    // A read result of -1 becomes length 0, which keeps the String constructor
                    // from failing on a negative length.
                    stored = new String(data, 0, Math.max(0, in.read(data)), StandardCharsets.UTF_8);
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }
        } catch (IOException e) {
            Log.w("DiskCacheFactory", "cannot read version", e);
        }
        // Example: version 3 with a stored "2" clears the folder and writes "3"; a stored "3"
        // keeps the existing entries.
        if (!String.valueOf(version).equals(stored)) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            // The folder is created after clearing, because on a first run it does not exist yet
            // and the version file must be written inside it.
            dir.mkdirs();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(versionFile);
                out.write(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w("DiskCacheFactory", "cannot write version", e);
            } finally {
                IoUtils.closeQuietly(out);
            }
        }
        // The version file stays in the folder; DiskLruCache skips it because its name is not a
        // hex key.
        return new DiskLruCache(dir, maxEntries, maxBytes);
    }
}
