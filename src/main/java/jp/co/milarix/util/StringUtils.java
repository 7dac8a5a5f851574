/*
 * Emptiness checks for strings that treat null as empty; whitespace-only text counts as non-empty.
 */
package jp.co.milarix.util;

import android.support.annotation.Nullable;

public class StringUtils {

	public static boolean isNullOrEmpty(@Nullable String string) {
		return string == null || string.isEmpty();
	}

	public static boolean isNotEmpty(@Nullable String string) {
		return !isNullOrEmpty(string);
	}

}
