/*
 * Gives access through provider calls to the gps_tag table of the database from GeoDatabaseHelper.
 * insert, update and query accept only URIs whose first path segment is gps_tag and pass them to
 * GpsTagStore, which further requires the exact path gps_tag/view. Any other URI, or any
 * exception, yields null or 0 instead of an error. applyBatch runs a whole list of operations in
 * one transaction, and GpsTagStore's writes join that transaction when one is open instead of
 * starting their own.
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
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;

public class GeoDBProvider extends ContentProvider {

	@SuppressWarnings("unused")
	private static final String logTag = GeoDBProvider.class.getSimpleName();

	/**
	 * Base for GpsTagStore's URIs; its authority must match the one GpsTagStore's UriMatcher
	 * registers.
	 */
	private static final Uri baseUri = Uri.parse("content://jp.co.milarix.jsbv.geo.dbprovider");
	
	@Override
	public boolean onCreate() {
		return false;
	}

	private Context getAppContext() {
		return getContext().getApplicationContext();
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
		// back every change made earlier in the batch.
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(getAppContext()).getWritableDatabase();
		db.beginTransaction();
		try {
			final int size = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[size];
			for (int i = 0; i < size; i++) {
				// Passing the results array lets later operations take back-references to the
				// results of earlier ones.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			// An empty path makes get(0) throw, and the empty catch turns that into a null result.
			String table = uri.getPathSegments().get(0);
			if ("gps_tag".equals(table)) {
				return GpsTagStore.insertGpsTag(getAppContext(), uri, values);
			}
		} catch(Exception e) { }
		
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		try {
			String table = uri.getPathSegments().get(0);
			if ("gps_tag".equals(table)) {
				return GpsTagStore.updateGpsTag(getAppContext(), uri, values, selection, selectionArgs);
			}
		} catch (Exception e) { }

		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			String table = uri.getPathSegments().get(0);
			if("gps_tag".equals(table)){
				return GpsTagStore.queryView(getAppContext(), uri, projection, selection, selectionArgs, sortOrder);
			}
		} catch (Exception e) { }

		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * gpsタグ
	 */
	public static class GpsTagStore {
		
		private static final Uri gpsTagUri = Uri.withAppendedPath(GeoDBProvider.baseUri, "gps_tag");
		
		/** VIEW */
		public static final Uri viewUri = Uri.withAppendedPath(gpsTagUri, "view");

		/**
		 * Only code 1001 is registered, so the methods below do nothing and return null or 0
		 * unless the URI path is exactly gps_tag/view.
		 */
		private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		static {
			uriMatcher.addURI("jp.co.milarix.jsbv.geo.dbprovider", "gps_tag/view", 1001);
		}

		private static Cursor queryView(Context context, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			int match = uriMatcher.match(uri);
			switch (match) {
			case 1001:
				return queryTable(context, "gps_tag", projection, selection, selectionArgs, sortOrder);
			default:
				return null;
			}
		}
		
		public static final Cursor queryTable(Context context, String from, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			
			// Any failure returns null instead of propagating; closing the returned cursor is left
			// to the caller.
			SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getWritableDatabase();
			try {
				return db.query(from, projection, selection, selectionArgs, null, null, sortOrder);
			} catch (Exception e) {
				return null;
			}
		}

		public static Uri insertGpsTag(Context context, Uri uri, ContentValues values) {
			int match = uriMatcher.match(uri);
			switch (match) {
			case 1001:
				SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getWritableDatabase();
				
				// Inside applyBatch a transaction is already open, so this write joins it and
				// leaves committing or rolling back to the batch.
				boolean useOuterTransaction = db.inTransaction();
				if (!useOuterTransaction) {
					db.beginTransaction();
				}
				try {
					final long rowId = db.insert("gps_tag", null, values);
					// SQLiteDatabase.insert returns -1 on failure; that is reported as null.
					if (rowId == -1) {
						return null;
					}
					if (!useOuterTransaction) {
						db.setTransactionSuccessful();
					}
					// The returned URI is the request URI with the new row id appended, e.g.
					// gps_tag/view/42 for row 42.
					return Uri.withAppendedPath(uri, String.valueOf(rowId));
				} catch(Exception e) {
					return null;
				} finally {
					if (!useOuterTransaction) {
						db.endTransaction();
					}
				}
			default:
				return null;
			}
		}
		
		private static int updateGpsTag(Context context, Uri uri, ContentValues values,
				String selection, String[] selectionArgs) {
			int match = uriMatcher.match(uri);
			switch (match) {
			case 1001:
				return updateTable(context, "gps_tag", values, selection, selectionArgs);
			default:
				return 0;
			}
		}
		
		public static final int updateTable(Context context, String from, ContentValues values,
				String selection, String[] selectionArgs) {
			SQLiteDatabase db = GeoDatabaseHelper.getInstance(context).getWritableDatabase();

			// Uses the same transaction rule as insertGpsTag. An exception reports 0 rows, and
			// with no outer transaction it ends the local one without marking it successful.
			boolean useOuterTransaction = db.inTransaction();
			if (!useOuterTransaction) {
				db.beginTransaction();
			}

			int updated = 0;
			try {
				updated = db.update(from, values, selection, selectionArgs);
				if (!useOuterTransaction) {
					db.setTransactionSuccessful();
				}
			} catch(Exception e) {
				updated = 0;
			} finally {
				if (!useOuterTransaction) {
					db.endTransaction();
				}
			}

			return updated;
		}
		
	}
}
