/*
 * Shared base for the profiler's database helpers: every subclass must pass through the one
 * constructor, so all of them open the same database file and supply only a version, and onCreate
 * here creates nothing, leaving the tables to subclasses.
 */
package jp.co.quatefen.dprofiler.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * プロファイラDBの共通ヘルパー(DB名固定)
 */
abstract class LogDbOpenHelper extends SQLiteOpenHelper {
    /** DB名 */
    private static final String DATABASE_NAME = "dprofiler.db";

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param version データバージョン
     */
    LogDbOpenHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // テーブルはサブクラスが作成します
    }
}
