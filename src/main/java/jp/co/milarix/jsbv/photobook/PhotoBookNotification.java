/*
 * Copies one row of a cursor over the photo_book_notification columns into a plain record with
 * public, mutable fields. fromCursor looks up each column by name, with an optional prefix in
 * front of it. The private helpers return -1 for numbers, or null for the text columns, when a
 * column is missing or its read throws. The cursor must already sit on a row.
 */
package jp.co.milarix.jsbv.photobook;

import android.database.Cursor;

/**
 * フォトブック 通知
 */
public class PhotoBookNotification {

    public long rowId; // _id
    public int photoBookType; // フォトブック種別
    public String eventTitle; // イベントタイトル
    public int startDate; // 開始日
    public int endDate; // 終了日
    public String paramJsonValue; // パラメータJSON
    public int priority; // 優先度
    public int appVersionCode; // アプリバージョンコード
    public int deleteFlag; // 削除フラグ
    public int createDate; // 作成日

    /**
     * Same as the two-argument form with an empty prefix, so the bare column names are used.
     */
    public static PhotoBookNotification fromCursor(Cursor cursor) {
        return fromCursor(cursor, "");
    }

    /**
     * The prefix is joined straight onto each name: "n." gives "n._id". No separator is added.
     */
    public static PhotoBookNotification fromCursor(Cursor c, String as) {
        PhotoBookNotification d = new PhotoBookNotification();
        // Because -1 is also the "missing" value, a stored -1 cannot be told apart from an absent
        // column.
        d.rowId = getLongOrMinusOne(c, as + "_id");
        d.photoBookType = getIntOrMinusOne(c, as + "photo_book_type");
        d.eventTitle = getStringOrNull(c, as + "event_title");
        d.startDate = getIntOrMinusOne(c, as + "start_date");
        d.endDate = getIntOrMinusOne(c, as + "end_date");
        d.paramJsonValue = getStringOrNull(c, as + "param_json_value");
        d.priority = getIntOrMinusOne(c, as + "priority");
        d.appVersionCode = getIntOrMinusOne(c, as + "app_version_code");
        d.deleteFlag = getIntOrMinusOne(c, as + "delete_flag");
        d.createDate = getIntOrMinusOne(c, as + "create_date");
        return d;
    }

    private static String getStringOrNull(Cursor cursor, String columnName) {
        return getStringOrDefault(cursor, columnName, null);
    }

    private static String getStringOrDefault(Cursor cursor, String columnName, String defaultVal) {
        try {
            // getColumnIndex returns -1 for an unknown name. The index is looked up again for the
            // actual read.
            if (cursor.getColumnIndex(columnName) != -1) {
                return cursor.getString(cursor.getColumnIndex(columnName));
            } else {
                return defaultVal;
            }
        } catch (Exception e) {
            // Any exception from the read, such as a cursor not placed on a row, gives the default
            // instead of being thrown.
            return defaultVal;
        }
    }

    private static int getIntOrMinusOne(Cursor cursor, String columnName) {
        return getIntOrDefault(cursor, columnName, -1);
    }

    /**
     * A separate long reader, because _id is read as 64-bit and would not fit the int helper.
     */
    private static long getLongOrMinusOne(Cursor cursor, String columnName) {
        try {
            if (cursor.getColumnIndex(columnName) != -1) {
                return cursor.getLong(cursor.getColumnIndex(columnName));
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private static int getIntOrDefault(Cursor cursor, String columnName, int defaultInt) {
        try {
            if (cursor.getColumnIndex(columnName) != -1) {
                return cursor.getInt(cursor.getColumnIndex(columnName));
            } else {
                return defaultInt;
            }
        } catch (Exception e) {
            return defaultInt;
        }
    }
}
