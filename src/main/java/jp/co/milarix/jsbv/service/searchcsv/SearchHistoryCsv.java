package jp.co.milarix.jsbv.service.searchcsv;

import android.database.Cursor;

/**
 * Columns of search_stats written to the search history CSV, in CSV order.
 */
public final class SearchHistoryCsv {

  public static final String[] columns = {
      "search_word", "hit_count", "search_datetime", "select_flag"
  };

  public static final int columnCount = columns.length;

  private SearchHistoryCsv() {
  }

  /**
   * Copies the current row of a search_stats cursor into values, one entry per column.
   */
  public static void fillValues(Cursor cursor, String[] values) {
    for (int i = 0; i < columnCount; i++) {
      values[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
    }
  }
}
