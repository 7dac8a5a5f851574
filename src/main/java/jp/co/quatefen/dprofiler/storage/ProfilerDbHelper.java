/*
 * Provides one shared open helper for the profiler database and creates its work_controls table
 * when the database is first created. getInstance builds the single ProfilerDbHelper lazily, with
 * double-checked locking on the class, so every caller, WorkControl included, shares one helper.
 * Creation runs the superclass onCreate first and then adds work_controls, whose UNIQUE work_id
 * allows at most one row per work id.
 */
package jp.co.quatefen.dprofiler.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

/**
 * プロファイラDB
 */
class ProfilerDbHelper extends LogDbOpenHelper {
    /** データバージョン */
    public static int databaseVersion = 1;

    /** this instance */
    private static volatile ProfilerDbHelper instance;

    /**
     * ヘルパーのインスタンスを返します
     * @param context コンテキスト
     * @return ヘルパーオブジェクトのインスタンス
     */
    public static @NonNull SQLiteOpenHelper getInstance(Context context) {
        // The volatile field and the second null check inside the lock keep two threads from
        // building two helpers; only the first caller's context is used, and later ones are
        // ignored.
        if(instance == null) {
            synchronized (ProfilerDbHelper.class) {
                if(instance == null) {
                    instance = new ProfilerDbHelper(context);
                }
            }
        }
        return instance;
    }

    /** コンテキスト(アプリコンテキスト) */
    private final Context appContext;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    private ProfilerDbHelper(Context context) {
        // databaseVersion is read only here, so changing the static field after the first
        // getInstance call does not affect the existing helper.
        super(context, databaseVersion);
        this.appContext = context.getApplicationContext() != null?
                context.getApplicationContext(): context;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        createTables(db);
    }
    /** {@inheritDoc} */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * テーブルを作成します
     * @param db レコードデータベース
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE work_controls ("
                + WorkColumnsContract.WorkControlsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", work_id INTEGER NOT NULL UNIQUE"
                + ", next_work_time INTEGER)");
    }
}
