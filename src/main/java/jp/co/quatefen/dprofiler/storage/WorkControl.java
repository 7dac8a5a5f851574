/*
 * Reads, writes and deletes the single work_controls row that holds the next work time for each
 * work id, through the shared ProfilerDbHelper. Each static method opens the writable database,
 * wraps its work in a transaction and ends it in a finally block. find returns a filled record or
 * null, saveNextWorkTime inserts or updates the row, and delete removes it. Instances are plain
 * records whose fields are filled only by find.
 */
package jp.co.quatefen.dprofiler.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.quatefen.dprofiler.logcat.CursorUtils;

/**
 * 作業ごとの次回作業時間を管理します。
 */
public class WorkControl implements WorkColumnsContract.WorkControlsColumns {

    /**
     * Boxed types so that a record can hold a null read from the cursor.
     */
    public Long   rowId         ;
    public Integer workId       ;
    public Long   nextWorkTime  ;

    /**
     * 次回作業時刻を検索します
     * @param context
     * @param workId
     * @return 検索レコード
     */
    public static WorkControl find(Context context, int workId) {
        SQLiteOpenHelper helper = ProfilerDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cur = null;
            try {
                cur = db.query(
                        "work_controls"
                        , columns
                        , "work_id=?"
                        , new String[]{String.valueOf(workId)}
                        , null, null, null);
                // Only the first row is read, and the UNIQUE work_id constraint allows at most
                // one; with no match, control falls through to return null.
                if (cur != null) {
                    if(cur.moveToNext()) {
                        WorkControl c = new WorkControl();
                        // Reads cursor positions 0, 1 and 2 as row id, work id and next work time,
                        // so the inherited columns array must list those three in that order.
                        c.rowId         = CursorUtils.getLongOrNull(cur, 0);
                        c.workId        = CursorUtils.getIntOrNull(cur, 1);
                        c.nextWorkTime  = CursorUtils.getLongOrNull(cur, 2);
                        return c;
                    }
                }
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        } finally {
            // The transaction is never marked successful, so ending it rolls back, which changes
            // nothing because find only reads.
            db.endTransaction();
        }
        return null;
    }

    /**
     * 作業時間をセットします。
     * @param context
     * @param workId
     * @param time
     */
    public static void saveNextWorkTime(Context context, int workId, long time) {
        SQLiteOpenHelper helper = ProfilerDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The lookup and the insert or update share one transaction; if insertOrThrow or
            // update throws, setTransactionSuccessful is skipped and nothing is kept.
            boolean exists = false;
            // 存在チェック
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "work_controls"
                        , columns
                        , "work_id=?"
                        , new String[]{String.valueOf(workId)}
                        , null, null, null);
                if (cursor != null) {
                    if(cursor.moveToNext()) {
                        exists = true;
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            ContentValues values = new ContentValues();
            values.put("work_id", workId);
            values.put("next_work_time", time);

            // Example: the first call for work id 3 inserts a row; a later call for 3 finds that
            // row and only overwrites next_work_time.
            if(!exists) {
                // 追加
                db.insertOrThrow("work_controls", null, values);
            } else {
                // 更新
                db.update("work_controls", values, "work_id=?", new String[]{String.valueOf(workId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 予約時間を削除します。
     * @param context
     * @param workId
     */
    public static void delete(Context context, int workId) {
        SQLiteOpenHelper helper = ProfilerDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting a work id that has no row removes nothing, raises no error, and the
            // transaction is still committed.
            db.delete("work_controls", "work_id=?", new String[]{String.valueOf(workId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
