package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    /**
     * The default preferences, the same ones AppUtils.getDefaultPrefs gives.
     */
    public static SharedPreferences getPreferences(Context context) {
        return AppUtils.getDefaultPrefs(context);
    }

    /**
     * True once some place log version has been stored, that is, places were synchronized at
     * least once.
     */
    public static boolean isLocationRefreshed(Context context) {
        return !AppUtils.hasNoPlaceLogVersions(context);
    }
}
