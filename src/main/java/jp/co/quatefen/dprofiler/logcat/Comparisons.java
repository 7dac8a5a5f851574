package jp.co.quatefen.dprofiler.logcat;

import android.text.TextUtils;

/**
 * オブジェクト等比較.
 */
public final class Comparisons {
  /**
   * オブジェクトが等価か比較する.
   *
   * null は等価として扱う.
   *
   * @param obj1 比較対象オブジェクト
   * @param obj2 比較対象オブジェクト
   * @return     比較対象オブジェクトが等価とみなせる場合は true、とみなせない場合は false
   */
  public static boolean equalObjects(Object obj1, Object obj2) {
    // Two nulls count as equal. A single null never equals a non-null value.
    if (obj1 == null && obj2 == null) {
      return true;
    }
    if (obj1 == null) {
      return false;
    }
    if (obj2 == null) {
      return false;
    }
    if (obj1.equals(obj2)) {
      return true;
    }
    return false;
  }

  /**
   * 文字列が等価な文字列か比較する.
   *
   * null、空文字 は等価として扱う.
   *
   * @param str1 比較対象文字列
   * @param str2 比較対象文字列
   * @return     比較対象文字列が等価とみなせる場合は true、とみなせない場合は false
   */
  public static boolean equalStrings(String str1, String str2) {
    // Null and the empty string count as the same value, so equalStrings(null, "") is true.
    boolean isEmpty1 = TextUtils.isEmpty(str1);
    boolean isEmpty2 = TextUtils.isEmpty(str2);

    if (isEmpty1 && isEmpty2) {
      return true;
    }
    if (isEmpty1) {
      return false;
    }
    if (isEmpty2) {
      return false;
    }
    if (str1.equals(str2)) {
      return true;
    }
    return false;
  }
}
