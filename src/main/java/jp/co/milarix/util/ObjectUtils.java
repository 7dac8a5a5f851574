/*
 * Equality check in which two nulls are equal and a null never equals a non-null value.
 */
package jp.co.milarix.util;

import android.support.annotation.Nullable;

public class ObjectUtils {

	public static boolean equalsNullSafe(@Nullable Object lhs, @Nullable Object rhs) {
		return lhs == null ? rhs == null : lhs.equals(rhs);
	}

}
