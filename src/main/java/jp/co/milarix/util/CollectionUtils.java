/*
 * Emptiness checks for collections that treat null as empty.
 */
package jp.co.milarix.util;

import android.support.annotation.Nullable;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * True only for a non-null collection holding at least one element.
	 */
	public static boolean isNotEmpty(@Nullable Collection<?> collection) {
		return !isNullOrEmpty(collection);
	}

}
