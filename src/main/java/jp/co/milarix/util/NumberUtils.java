/*
 * Three-way comparison of longs returning -1, 0 or 1, without subtraction.
 */
package jp.co.milarix.util;

public class NumberUtils {
	public static int compareLongs(long lhs, long rhs) {
		return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
	}
}
