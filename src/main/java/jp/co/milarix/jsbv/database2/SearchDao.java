/*
 * Records searches and reads back the most frequent one, using the shared schema helper's
 * database. insertSearchStats and insertSearchHistory write identical rows to separate tables: the
 * word, the hit count, the current time in milliseconds, and 1 or 0 for whether an image was
 * viewed. getTopSearchWord aggregates search_history alone.
 */
package jp.co.milarix.jsbv.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

public class SearchDao {
    /**
     * 検索統計を記録します。
     */
    public static long insertSearchStats(@NonNull Context context, @NonNull String searchWord,
                                         int hitCount, boolean viewImage) {

        ContentValues values = new ContentValues();
        values.put("search_word", searchWord);
        values.put("hit_count", hitCount);
        // Wall-clock milliseconds since the epoch, the value getTopSearchWord compares when
        // breaking ties.
        values.put("search_datetime", System.currentTimeMillis());
        values.put("select_flag", viewImage ? 1 : 0);

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        // insert returns the new row id, or -1 when SQLite rejects the row.
        return db.insert("search_stats", null, values);
    }

    /**
     * 検索ワードを記録します。
     */
    public static long insertSearchHistory(@NonNull Context context, @NonNull String searchWord,
                                           int hitCount, boolean viewImage) {

        ContentValues values = new ContentValues();
        values.put("search_word", searchWord);
        values.put("hit_count", hitCount);
        values.put("search_datetime", System.currentTimeMillis());
        values.put("select_flag", viewImage ? 1 : 0);

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        return db.insert("search_history", null, values);
    }

    /**
     * 最も検索したワードを取得します。
     */
    public static String getTopSearchWord(@NonNull Context context) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        // Counts rows per word and keeps the largest group; on a tie the later search_datetime
        // wins, with SQLite taking that non-aggregated value from one row of the group. For
        // example, words seen 3, 3 and 1 times leave the two 3-count words to the time comparison.
        String query = "select "
                + "search_word"
                + " from " + "search_history"
                + " group by " + "search_word"
                + " order by count(" + "search_word" + ") desc, "
                + "search_datetime" + " desc "
                + "limit 1";

        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null) {
            return null;
        }

        String word = null;
        // An empty history gives no row, so null is returned.
        if (cursor.moveToFirst()) {
            word = cursor.getString(0);
        }
        cursor.close();
        return word;
    }
}
