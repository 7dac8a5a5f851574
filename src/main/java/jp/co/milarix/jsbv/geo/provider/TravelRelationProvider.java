/*
 * Serves four tables of the GeoDatabaseHelper database through a content provider under the
 * authority jp.co.milarix.jsbv.geo.trprovider. insert, update, delete and query pick a nested
 * table class by the URI's first path segment; that class checks the full path against its own
 * UriMatcher and runs the operation on one fixed table name. The row helpers begin a transaction
 * only when the thread has none, so applyBatch can wrap a list of operations in one transaction
 * that commits only if none throws. Failures mostly come back as null or 0; only delete lets a
 * database error escape, which aborts a batch.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.travel.GpsTagColumns;
import jp.co.milarix.jsbv.geo.travel.LivingAreaColumns;
import jp.co.milarix.jsbv.geo.travel.LivingAreaFixedColumns;
import jp.co.milarix.jsbv.geo.travel.TravelRelationColumns;

/**
 * Content Provider<br>
 * <br>
 */
public class TravelRelationProvider extends ContentProvider implements LivingAreaColumns {
    private static final String LOG_TAG = "TravelRelationProvider";

    /**
     * Root for all table URIs; each nested class appends its table segment and then view, giving
     * for example .../LivingArea/view.
     */
    private static final Uri BASE_URI = Uri
        .parse("content://jp.co.milarix.jsbv.geo.trprovider");

    /**
     * Routes the MovingDistance/view URI to the moving_distance table. It is one of only two
     * classes that the provider sends updates to; the other is TravelJudgmentTable.
     */
    public static class MovingDistanceTable implements TravelRelationColumns {
        /**
         * This nested field hides the outer BASE_URI, so the outer one has to be named through
         * TravelRelationProvider.
         */
        private static final Uri BASE_URI = Uri
            .withAppendedPath(TravelRelationProvider.BASE_URI, "MovingDistance");

        /**
         * Callers should address this table through VIEW_URI, because it is the only path its
         * matcher accepts.
         */
        public static final Uri VIEW_URI = Uri.withAppendedPath(BASE_URI, "view");

        /**
         * Holds one pattern only, so a URI that reaches this class by its first segment still
         * yields NO_MATCH unless the whole path is MovingDistance/view. MovingDistance/view/7, for
         * instance, does not match, and the operation returns 0 or null.
         */
        private static UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
        /**
         * Match code for the view path; any other URI gives UriMatcher.NO_MATCH.
         */
        private static final int URI_VIEW = 3001;

        static {
            // The authority passed here has to equal the one in the outer BASE_URI; otherwise even
            // VIEW_URI would fail to match.
            URI_MATCHER.addURI("jp.co.milarix.jsbv.geo.trprovider",
                "MovingDistance/view", URI_VIEW);
        }

        /**
         * 指定URIのテーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        private static int deleteRecords(final Context context, Uri uri,
            final String selection, final String[] selectionArgs) {

            // Dispatches on the match code; with no match the switch is skipped and 0 is returned
            // without opening the database.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return deleteRows(context, "moving_distance",
                    selection, selectionArgs);
            }
            return 0;
        }

        /**
         * 指定テーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        public static final int deleteRows(final Context context,
            final String tableName, final String selection,
            final String[] selectionArgs) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // inTransaction() is true when this thread already holds a transaction, as inside
            // applyBatch. The method then does not begin, mark or end one, so commit or rollback
            // stays with the batch.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                // A null selection deletes every row of the table, and the return value counts
                // them.
                int ret = db.delete(tableName, selection, selectionArgs);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return ret;
            } catch (Exception e) {
                // If this method owns the transaction, any exception is returned as 0 and it rolls
                // back because it was never marked successful. Inside a batch, a database error is
                // rethrown so that the outer transaction rolls back.
                if (inTransaction && e instanceof SQLException) {
                    throw (SQLException) e;
                }
                return 0;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        private static Uri insertRecord(final Context context, Uri uri,
            final ContentValues values) {

            // An unmatched path returns null, which the provider passes straight back to the
            // caller of insert.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return insertRow(context, "moving_distance", uri,
                    values);
            }
            return null;
        }

        /**
         * 指定テーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        public static final Uri insertRow(final Context context,
            final String tableName, final Uri uri, final ContentValues values) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // Outside a batch the insert gets its own transaction, which finally commits only if
            // setTransactionSuccessful was reached.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                long rowId = db.insertOrThrow(tableName, null, values);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                // The new row id is appended to the request URI; for example, row 42 turns
                // .../MovingDistance/view into .../MovingDistance/view/42. URI_MATCHER does not
                // match that result, so it cannot be used for later calls to this provider.
                return Uri.withAppendedPath(uri, String.valueOf(rowId));
            } catch (Exception e) {
                // Returning null instead of rethrowing means a direct insert caller never sees the
                // exception, only the null URI.
                return null;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルのレコードを更新します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param values
         *            更新レコードのデータ行
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 更新したレコード数
         */
        private static int updateRecords(final Context context, Uri uri,
            final ContentValues values, final String selection,
            final String[] selectionArgs) {

            // The path check works as in the other operations; a mismatch reports 0 rows updated.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return updateRows(context, "moving_distance", values,
                    selection, selectionArgs);
            }
            return 0;
        }

        /**
         * 指定テーブルのレコードを更新します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param values
         *            更新レコードのデータ行
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 更新したレコード数
         */
        public static final int updateRows(final Context context,
            final String tableName, final ContentValues values,
            final String selection, final String[] selectionArgs) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // Same ownership rule as deleteRows: this method begins and ends its own transaction
            // only when none is active.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                // Only the columns present in values are changed in each row that selection picks;
                // the return value is the number of such rows.
                int ret = db.update(tableName, values, selection, selectionArgs);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return ret;
            } catch (Exception e) {
                // Nothing is rethrown here, even when inTransaction is true, so inside a batch a
                // failed update records 0 and the loop moves on.
                return 0;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        private static Cursor queryRecords(final Context context, Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

            // Returns null for an unmatched path; the provider hands this null on to its caller.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return queryRows(context, "moving_distance",
                    projection, selection, selectionArgs, sortOrder);
            }
            return null;
        }

        /**
         * 指定テーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        public static final Cursor queryRows(final Context context,
            final String tableName, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            try {
                // The two nulls leave out GROUP BY and HAVING. The returned cursor is open, and
                // whoever receives it must close it.
                return db.query(tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
            } catch (Exception e) {
                // An error such as an unknown column in projection or selection is swallowed and
                // shows up as a null cursor.
                return null;
            }
        }
    }

    /**
     * Routes LivingArea/view to living_area. It has no update path, so the provider's update
     * returns 0 for these URIs.
     */
    public static class LivingAreaTable implements LivingAreaColumns {
        private static final Uri BASE_URI = Uri
            .withAppendedPath(TravelRelationProvider.BASE_URI, "LivingArea");

        public static final Uri VIEW_URI = Uri.withAppendedPath(BASE_URI, "view");

        private static UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
        private static final int URI_VIEW = 1001;

        static {
            // Registers LivingArea/view under the same authority; each class uses its own match
            // code, and each matcher is used only by its own class.
            URI_MATCHER.addURI("jp.co.milarix.jsbv.geo.trprovider",
                "LivingArea/view", URI_VIEW);
        }

        /**
         * 指定URIのテーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        private static int deleteRecords(final Context context, Uri uri,
            final String selection, final String[] selectionArgs) {

            // Only an exact LivingArea/view match reaches the table; otherwise nothing is deleted
            // and 0 is returned.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return deleteRows(context, "living_area", selection,
                    selectionArgs);
            }
            return 0;
        }

        /**
         * 指定テーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        public static final int deleteRows(final Context context,
            final String tableName, final String selection,
            final String[] selectionArgs) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // When applyBatch's loop calls this, the flag is true and the delete joins the batch's
            // transaction.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                int ret = db.delete(tableName, selection, selectionArgs);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return ret;
            } catch (Exception e) {
                // For example, a constraint failure inside a batch arrives as
                // SQLiteConstraintException, a SQLException subclass. It is rethrown so that
                // provider.delete can pass it on to applyBatch.
                if (inTransaction && e instanceof SQLException) {
                    throw (SQLException) e;
                }
                return 0;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        private static Uri insertRecord(final Context context, Uri uri,
            final ContentValues values) {

            // An unmatched path yields null rather than an exception.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return insertRow(context, "living_area", uri, values);
            }
            return null;
        }

        /**
         * 指定テーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        public static final Uri insertRow(final Context context,
            final String tableName, final Uri uri, final ContentValues values) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // Outside a batch, each insert is committed in its own transaction; inside one, it
            // commits or rolls back with the rest.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                // insertOrThrow raises on a failed insert, so failure reaches the catch and
                // returns null.
                long rowId = db.insertOrThrow(tableName, null, values);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                // The result is the request URI followed by the row id, for example
                // .../LivingArea/view/3.
                return Uri.withAppendedPath(uri, String.valueOf(rowId));
            } catch (Exception e) {
                return null;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        private static Cursor queryRecords(final Context context, Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return queryRows(context, "living_area", projection,
                    selection, selectionArgs, sortOrder);
            }
            return null;
        }

        /**
         * 指定テーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        public static final Cursor queryRows(final Context context,
            final String tableName, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            try {
                return db.query(tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
            } catch (Exception e) {
                // As in the other queryRows methods, a failure inside db.query becomes a null
                // cursor rather than an exception.
                return null;
            }
        }
    }

    /**
     * Routes LivingAreaFixed/view to living_area_fixed. Like LivingAreaTable, it offers insert,
     * delete and query but no update.
     */
    public static class LivingAreaFixedTable implements LivingAreaFixedColumns {
        private static final Uri BASE_URI = Uri.withAppendedPath(
            TravelRelationProvider.BASE_URI, "LivingAreaFixed");

        public static final Uri VIEW_URI = Uri.withAppendedPath(BASE_URI, "view");

        private static UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
        private static final int URI_VIEW = 2001;

        static {
            // The shared LivingArea prefix does not confuse dispatch, because the provider
            // compares the whole first segment with equals.
            URI_MATCHER.addURI("jp.co.milarix.jsbv.geo.trprovider",
                "LivingAreaFixed/view", URI_VIEW);
        }

        /**
         * 指定URIのテーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        private static int deleteRecords(final Context context, Uri uri,
            final String selection, final String[] selectionArgs) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return deleteRows(context, "living_area_fixed",
                    selection, selectionArgs);
            }
            // Reached for any path other than LivingAreaFixed/view.
            return 0;
        }

        /**
         * 指定テーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        public static final int deleteRows(final Context context,
            final String tableName, final String selection,
            final String[] selectionArgs) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // Outside a batch the delete commits on its own; inside one, it waits for applyBatch
            // to commit or roll back.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                int ret = db.delete(tableName, selection, selectionArgs);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return ret;
            } catch (Exception e) {
                if (inTransaction && e instanceof SQLException) {
                    throw (SQLException) e;
                }
                return 0;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        private static Uri insertRecord(final Context context, Uri uri,
            final ContentValues values) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return insertRow(context, "living_area_fixed", uri,
                    values);
            }
            // No row is written when the path does not match.
            return null;
        }

        /**
         * 指定テーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        public static final Uri insertRow(final Context context,
            final String tableName, final Uri uri, final ContentValues values) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                // As in LivingAreaTable, a failed insert here throws and is returned as null.
                long rowId = db.insertOrThrow(tableName, null, values);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return Uri.withAppendedPath(uri, String.valueOf(rowId));
            } catch (Exception e) {
                return null;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        private static Cursor queryRecords(final Context context, Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return queryRows(context, "living_area_fixed",
                    projection, selection, selectionArgs, sortOrder);
            }
            return null;
        }

        /**
         * 指定テーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        public static final Cursor queryRows(final Context context,
            final String tableName, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {

            // Only the query call is inside the try; an exception from getWritableDatabase reaches
            // the provider's query, whose catch turns it into null.
            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            try {
                return db.query(tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Routes TravelJudgment/view to travel_judgment and, unlike the living-area classes, also
     * accepts updates. It implements GpsTagColumns rather than an interface named after its table.
     */
    public static class TravelJudgmentTable implements GpsTagColumns {
        private static final Uri BASE_URI = Uri
            .withAppendedPath(TravelRelationProvider.BASE_URI, "TravelJudgment");

        public static final Uri VIEW_URI = Uri.withAppendedPath(BASE_URI, "view");

        private static UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
        private static final int URI_VIEW = 4001;

        static {
            // The matcher knows only TravelJudgment/view, so an update or delete whose URI ends in
            // a row id reports 0.
            URI_MATCHER.addURI("jp.co.milarix.jsbv.geo.trprovider",
                "TravelJudgment/view", URI_VIEW);
        }

        /**
         * 指定URIのテーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        private static int deleteRecords(final Context context, Uri uri,
            final String selection, final String[] selectionArgs) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return deleteRows(context, "travel_judgment",
                    selection, selectionArgs);
            }
            return 0;
        }

        /**
         * 指定テーブルから、指定条件のレコードをすべて削除します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 削除したレコード数
         */
        public static final int deleteRows(final Context context,
            final String tableName, final String selection,
            final String[] selectionArgs) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                int ret = db.delete(tableName, selection, selectionArgs);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return ret;
            } catch (Exception e) {
                if (inTransaction && e instanceof SQLException) {
                    throw (SQLException) e;
                }
                return 0;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        private static Uri insertRecord(final Context context, Uri uri,
            final ContentValues values) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return insertRow(context, "travel_judgment", uri,
                    values);
            }
            return null;
        }

        /**
         * 指定テーブルへレコードを挿入します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param uri
         *            対象のURI
         * @param values
         *            挿入レコードのデータ行
         * @return 挿入したレコードのURI
         */
        public static final Uri insertRow(final Context context,
            final String tableName, final Uri uri, final ContentValues values) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                long rowId = db.insertOrThrow(tableName, null, values);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                // For example, row 15 gives .../TravelJudgment/view/15.
                return Uri.withAppendedPath(uri, String.valueOf(rowId));
            } catch (Exception e) {
                return null;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルのレコードを更新します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param values
         *            更新レコードのデータ行
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 更新したレコード数
         */
        private static int updateRecords(final Context context, Uri uri,
            final ContentValues values, final String selection,
            final String[] selectionArgs) {

            // A mismatch returns 0 without touching travel_judgment.
            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return updateRows(context, "travel_judgment", values,
                    selection, selectionArgs);
            }
            return 0;
        }

        /**
         * 指定テーブルのレコードを更新します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param values
         *            更新レコードのデータ行
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @return 更新したレコード数
         */
        public static final int updateRows(final Context context,
            final String tableName, final ContentValues values,
            final String selection, final String[] selectionArgs) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            // Transaction ownership follows the same rule as in deleteRows and insertRow.
            boolean inTransaction = db.inTransaction();
            if (!inTransaction) {
                db.beginTransaction();
            }
            try {
                int ret = db.update(tableName, values, selection, selectionArgs);
                if (!inTransaction) {
                    db.setTransactionSuccessful();
                }
                return ret;
            } catch (Exception e) {
                // Any failure is reported as 0 rows, which a caller cannot tell apart from a
                // selection that matched nothing.
                return 0;
            } finally {
                if (!inTransaction) {
                    db.endTransaction();
                }
            }
        }

        /**
         * 指定URIのテーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param uri
         *            対象のURI
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        private static Cursor queryRecords(final Context context, Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

            switch (URI_MATCHER.match(uri)) {
            case URI_VIEW:
                return queryRows(context, "travel_judgment",
                    projection, selection, selectionArgs, sortOrder);
            }
            return null;
        }

        /**
         * 指定テーブルからレコードを取得します。
         * 
         * @param context
         *            コンテキスト
         * @param tableName
         *            テーブル名
         * @param projection
         *            取得カラム
         * @param selection
         *            レコード選択条件
         * @param selectionArgs
         *            レコード選択パラメータ
         * @param sortOrder
         *            ソート順
         * @return レコードカーソル
         */
        public static final Cursor queryRows(final Context context,
            final String tableName, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {

            SQLiteDatabase db = GeoDatabaseHelper.getInstance(context)
                .getWritableDatabase();
            try {
                // Reads do no transaction handling of their own, whether or not a batch is active.
                return db.query(tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /*
     * Context の取得
     */
    private Context getAppContext() {
        // Every table call goes through this method, so GeoDatabaseHelper.getInstance receives the
        // application context rather than the provider's own.
        return getContext().getApplicationContext();
    }

    /*
     * ContentProvider on create
     */
    @Override
    public boolean onCreate() {
        // No setup is done here; each operation reaches the database through GeoDatabaseHelper
        // when it runs.
        return false;
    }

    /*
     * ContentProvider get Type
     */
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /*
     * ContentProvider insert
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            // A URI with no path makes get(0) throw, and the catch below turns that into null; an
            // unrecognised first segment also ends at null.
            String pathSegment0 = uri.getPathSegments().get(0);
            // Segments are compared with equals, so matching is exact and case-sensitive:
            // LivingAreaFixed never takes the LivingArea branch, and livingarea takes none.
            if ("LivingArea".equals(pathSegment0)) {
                return LivingAreaTable.insertRecord(getAppContext(), uri,
                    values);
            }
            if ("LivingAreaFixed".equals(pathSegment0)) {
                return LivingAreaFixedTable.insertRecord(getAppContext(), uri,
                    values);
            }
            if ("MovingDistance".equals(pathSegment0)) {
                return MovingDistanceTable.insertRecord(getAppContext(), uri,
                    values);
            }
            if ("TravelJudgment".equals(pathSegment0)) {
                return TravelJudgmentTable.insertRecord(getAppContext(), uri,
                    values);
            }

        } catch (Exception e) {
        }
        // Reached both for unknown tables and after the catch swallowed an exception, so null
        // covers both cases.
        return null;
    }

    /*
     * ContentProvider update
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        try {
            // Only MovingDistance and TravelJudgment accept updates; other segments fall through
            // and report 0 rows.
            String pathSegment0 = uri.getPathSegments().get(0);
            if ("MovingDistance".equals(pathSegment0)) {
                return MovingDistanceTable.updateRecords(getAppContext(), uri,
                    values, selection, selectionArgs);
            }
            if ("TravelJudgment".equals(pathSegment0)) {
                return TravelJudgmentTable.updateRecords(getAppContext(), uri,
                    values, selection, selectionArgs);
            }

        } catch (Exception e) {
        }
        return 0;
    }

    /*
     * ContentProvider delete
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Dispatch works as in insert. The SQLException clause has to come before the catch of
            // Exception, which swallows everything else.
            String pathSegment0 = uri.getPathSegments().get(0);
            if ("LivingArea".equals(pathSegment0)) {
                return LivingAreaTable.deleteRecords(getAppContext(), uri,
                    selection, selectionArgs);
            }
            if ("LivingAreaFixed".equals(pathSegment0)) {
                return LivingAreaFixedTable.deleteRecords(getAppContext(), uri,
                    selection, selectionArgs);
            }
            if ("MovingDistance".equals(pathSegment0)) {
                return MovingDistanceTable.deleteRecords(getAppContext(), uri,
                    selection, selectionArgs);
            }
            if ("TravelJudgment".equals(pathSegment0)) {
                return TravelJudgmentTable.deleteRecords(getAppContext(), uri,
                    selection, selectionArgs);
            }

        } catch (SQLException e) {
            // A database error passed on from inside a batch transaction aborts the batch.
            throw e;
        } catch (Exception e) {
        }
        // Reached for unknown segments or for exceptions that are not SQLException; database
        // errors have already left through the rethrow.
        return 0;
    }

    /*
     * ContentProvider query
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        try {
            // Callers receive null for an unknown table, an unmatched path or a failed query, and
            // must check for it before reading.
            String pathSegment0 = uri.getPathSegments().get(0);
            if ("LivingArea".equals(pathSegment0)) {
                return LivingAreaTable.queryRecords(getAppContext(), uri,
                    projection, selection, selectionArgs, sortOrder);
            }
            if ("LivingAreaFixed".equals(pathSegment0)) {
                return LivingAreaFixedTable.queryRecords(getAppContext(), uri,
                    projection, selection, selectionArgs, sortOrder);
            }
            if ("MovingDistance".equals(pathSegment0)) {
                return MovingDistanceTable.queryRecords(getAppContext(), uri,
                    projection, selection, selectionArgs, sortOrder);
            }
            if ("TravelJudgment".equals(pathSegment0)) {
                return TravelJudgmentTable.queryRecords(getAppContext(), uri,
                    projection, selection, selectionArgs, sortOrder);
            }

        } catch (Exception e) {
        }
        return null;
    }

    /*
     * ContentProvider applyBatch
     */
    @Override
    public ContentProviderResult[] applyBatch(
        ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        // Opens the database through the same GeoDatabaseHelper.getInstance call the table helpers
        // use and begins a transaction on this thread. Their inTransaction() checks then see this
        // transaction, and they leave begin, commit and end to this method.
        SQLiteDatabase database = GeoDatabaseHelper.getInstance(getAppContext())
            .getWritableDatabase();
        database.beginTransaction();
        try {
            // An empty list commits an empty transaction and returns a zero-length array.
            final int size = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                // The results array and index are passed so that later operations can use
                // back-references to earlier results. A failed insert returns null and a failed
                // delete rethrows its database error, so either aborts the batch.
                // Other failures return 0 and abort it only through an exception raised by apply
                // itself, such as an unmet expected count.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when no operation threw; endTransaction in finally then commits all of
            // them together.
            database.setTransactionSuccessful();
            return results;
        } finally {
            // Without the success mark, for example after an OperationApplicationException, this
            // rolls back every operation of the batch, and the exception continues to the caller.
            database.endTransaction();
        }
    }
}
