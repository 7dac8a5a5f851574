/*
 * Reads "country_setting" from the private "general_setting" preferences (default "jp") and
 * returns "jp" if it equals jp ignoring case, else "en".
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class LocaleHelper {

    public static String getLanguageCode(Context context){
        SharedPreferences preferences=context.getSharedPreferences("general_setting", 0);
        String country = preferences.getString("country_setting","jp").toLowerCase(Locale.ENGLISH).equals("jp")?"jp":"en";

        return country;
    }
}
