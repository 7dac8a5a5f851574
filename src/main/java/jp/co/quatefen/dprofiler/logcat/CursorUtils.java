/*
 * Reads a Cursor column as a boxed value, returning null for a SQL NULL instead of relying on the
 * typed getter's behaviour for it.
 */
package jp.co.quatefen.dprofiler.logcat;

import android.database.Cursor;
import android.support.annotation.NonNull;

/**
 * {@link Cursor} 操作ユーティリティ.
 */
public final class CursorUtils {
  /**
   * nullを意識せずに文字列を返す.
   */
  public static String getStringOrNull(@NonNull Cursor cursor, int columnIndex) {
    // Checked first in every getter, because the typed readers' result for a NULL column is
    // implementation-defined; columnIndex must be valid for the cursor's current row.
    if (cursor.isNull(columnIndex)) {
      return null;
    }
    return cursor.getString(columnIndex);
  }

  /**
   * nullを意識せずに{@link Integer}を返す.
   */
  public static Integer getIntOrNull(@NonNull Cursor cursor, int columnIndex) {
    if (cursor.isNull(columnIndex)) {
      return null;
    }
    return cursor.getInt(columnIndex);
  }

  /**
   * nullを意識せずに{@link Long}を返す.
   */
  public static Long getLongOrNull(@NonNull Cursor cursor, int columnIndex) {
    if (cursor.isNull(columnIndex)) {
      return null;
    }
    return cursor.getLong(columnIndex);
  }

  /**
   * nullを意識せずに{@link Float}を返す.
   */
  public static Float getFloatOrNull(@NonNull Cursor cursor, int columnIndex) {
    if (cursor.isNull(columnIndex)) {
      return null;
    }
    return cursor.getFloat(columnIndex);
  }

  /**
   * nullを意識せずに{@link Double}を返す.
   */
  public static Double getDoubleOrNull(@NonNull Cursor cursor, int columnIndex) {
    if (cursor.isNull(columnIndex)) {
      return null;
    }
    return cursor.getDouble(columnIndex);
  }
}
