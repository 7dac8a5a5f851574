/*
 * Static helpers with no shared state. They cover thumbnail paths under internal storage chosen by
 * MIME type, a time zone's raw offset as quoted hour and minute text, reading a text stream, and
 * scanning the default preferences for stored log versions. They also check connectivity and round
 * counts up to a coarse bound. Both thumbnail builders depend on getMimeType, and the three
 * log-version checks all read the preferences returned by getDefaultPrefs.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TimeZone;

public class AppUtils {

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /**
     * Returns null when the name has no usable extension or its MIME type is neither image nor
     * video. Otherwise the path is the files directory, vcFullPath, a picture or video thumbnail
     * folder, then accountId appended directly, a slash, and loid_name. Example: name "a.jpg" with
     * loid 7 ends in "JSBViewer_Picture/thumbnail" + accountId + "/7_a.jpg".
     */
    public static String buildThumbnailPath(Context context, String accountId, String vcFullPath, long loid, String name) {
        StringBuilder builder = new StringBuilder(getFilesDirectory(context).getPath());
        builder.append('/');

        builder.append(vcFullPath);
        String mimeType = getMimeType(name);
        if (mimeType == null) {
            return null;
        } else if (mimeType.startsWith("image")) {
            builder.append('/');
            builder.append("JSBViewer_Picture/thumbnail");
        } else if (mimeType.startsWith("video")) {
            builder.append('/');
            builder.append("JSBViewer_Video/thumbnail");
        } else {
            return null;
        }

        return builder.append(accountId).append('/').append(loid).append('_').append(name).toString();
    }

    /**
     * Builds exactly the same string as buildThumbnailPath for the same arguments.
     */
    public static String buildThumbnailPathV2(Context context, String accountId, String vcFullPath, long loid, String name) {
        StringBuilder builder = new StringBuilder(getFilesDirectory(context).getPath());
        builder.append('/');

        builder.append(vcFullPath);
        String mimeType = getMimeType(name);
        if (mimeType == null) {
            return null;
        } else if (mimeType.startsWith("image")) {
            builder.append('/');
            builder.append("JSBViewer_Picture/thumbnail");
        } else if (mimeType.startsWith("video")) {
            builder.append('/');
            builder.append("JSBViewer_Video/thumbnail");
        } else {
            return null;
        }

        return builder.append(accountId).append('/').append(loid).append('_').append(name).toString();
    }

    /**
     * No dot, or a dot only at index 0, gives null. Otherwise the text after the last dot is
     * lower-cased, so "A.B.JPG" looks up "jpg"; MimeTypeMap returns null for unknown extensions.
     * name must not be null.
     */
    public static String getMimeType(String name) {
        if (name.indexOf('.') > 0) {
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else  {
            return null;
        }
    }

    /**
     * Linear scan calling equals on each element, so elements must be non-null; a null src yields
     * false.
     */
    public static boolean containsString(String[] array, String src) {
        for (String str : array) {
            if (str.equals(src)) {
                return true;
            }
        }
        return false;
    }

    public static String getHoursOffsetText(TimeZone timeZone) {
        // getRawOffset excludes daylight saving, and integer division truncates toward zero. So
        // +5:30 (19800000 ms) gives 5 and returns "'+5 hours'", while any offset under one hour
        // either way gives null.
        int hours = (int) (timeZone.getRawOffset() / 3600000L);
        if (hours == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append("+");
        } else {
            builder.append("-");
        }
        builder.append(Math.abs(hours)).append(" hours");
        return "'" + builder.toString() + "'";
    }

    public static String getMinutesOffsetText(TimeZone timeZone) {
        long rawOffset = timeZone.getRawOffset();
        int hours = (int) (rawOffset / 3600000L);
        // 時間単位を除いた残りの分
        int minutes = (int) ((rawOffset - hours * 3600000L) / 60000L);
        // Because hours truncates toward zero, the remainder keeps the offset's sign: -3:30
        // (-12600000 ms) gives hours -3 and minutes -30, returned as "'-30 minutes'"; whole-hour
        // zones give null.
        if (minutes == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (minutes > 0) {
            builder.append("+");
        } else {
            builder.append("-");
        }
        builder.append(Math.abs(minutes)).append(" minutes");
        return "'" + builder.toString() + "'";
    }

    public static String readStreamAsString(InputStream inputStream) throws IOException {
        // InputStreamReader uses the platform default charset and readLine drops line terminators,
        // so lines are joined with no separator: "a\nb" becomes "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String read;
        String all = "";
        try {
            while ((read = reader.readLine()) != null) {
                all += read;
            }
        } finally {
            // Closing the reader also closes the caller's inputStream, even when reading throws.
            reader.close();
        }
        return all;
    }

    /**
     * Returns false as soon as any key with either place prefix holds a value above 0, and true
     * for no such keys. Each matching key must hold a long, since getLong reads it.
     */
    public static boolean hasNoPlaceLogVersions(Context context) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("pref.key.placejs3logver") || key.startsWith("pref.key.placemanagelogver.")) {
                if (prefs.getLong(key, 0) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same scan as hasNoPlaceLogVersions, over the two pickup prefixes.
     */
    public static boolean hasNoPickupLogVersions(Context context) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("pref.key.pickupjs3logver") || key.startsWith("pref.key.pickupmanagelogver.")) {
                if (prefs.getLong(key, 0) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same scan as hasNoPlaceLogVersions, over the two face group prefixes.
     */
    public static boolean hasNoFaceGroupLogVersions(Context context) {
        SharedPreferences prefs = getDefaultPrefs(context);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("pref.key.facegroupjs3logver") || key.startsWith("pref.key.facegroupmanagelogver.")) {
                if (prefs.getLong(key, 0) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With no active network getActiveNetworkInfo returns null, which counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() != null) {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            return activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Rounds a positive value up to the next multiple of 10, 100 or 1000, chosen by its size.
     * Anything above 10000 becomes 10000, and zero or negatives give 0. Examples: 7 gives 10, 100
     * stays 100, 150 gives 200, 1234 gives 2000, 12000 gives 10000.
     */
    public static int roundUpToSignificant(int src) {
        if (10000 < src) {
            return 10000;
        } else if (1000 < src) {
            if ((src % 1000) > 0) {
                return ((src / 1000) + 1) * 1000;
            } else {
                return (src / 1000) * 1000;
            }
        } else if (100 < src) {
            if ((src % 100) > 0) {
                return ((src / 100) + 1) * 100;
            } else {
                return (src / 100) * 100;
            }
        } else if (0 < src) {
            if ((src % 10) > 0) {
                return ((src / 10) + 1) * 10;
            } else {
                return (src / 10) * 10;
            }
        } else {
            return 0;
        }
    }
}
