/*
 * Derives country codes from language tags and supplies a locale that has a country, falling back
 * to Japan for Japanese and the US otherwise.
 */
package jp.co.milarix.util;

import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtils {
    public static String countryOf(String deviceLang) {
        // Lowercased and split on hyphens: en-GB gives gb, bare ja gives jp, bare fr gives us.
        String[] parts = deviceLang.toLowerCase().split("-");
        if (parts.length == 1) {
            if ("ja".equals(parts[0])) {
                return "jp";
            }
            return "us";
        }
        return parts[1];
    }

    public static Locale defaultLocale() {
        Locale locale = Locale.getDefault();
        if (TextUtils.isEmpty(locale.getCountry())) {
            if ("ja".equals(locale.getLanguage())) {
                return Locale.JAPAN;
            }
            return Locale.US;
        }
        return locale;
    }
}
