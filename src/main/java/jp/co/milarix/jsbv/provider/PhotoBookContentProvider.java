/*
 * Serves photo book data from SQLite tables opened through JsbvSchemaHelper, and picks the query
 * from the request URI. A static UriMatcher maps four path segments to codes. Codes 1 to 3 are
 * read by query, and 101 is handled by insert. Media reads and trip-cluster reads first try the
 * manage tables and fall back to the js3 tables when the first query yields no rows. Delete and
 * update throw UnsupportedOperationException.
 */
package jp.co.milarix.jsbv.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

/**
 * フォトブックのデータを取得する為のプロバイダーです。
 */

public class PhotoBookContentProvider extends ContentProvider {

	/**
	 * The authority here must equal the string given to each addURI call below, or the public URIs
	 * would not match.
	 */
	private static final Uri baseUri = Uri.parse("content://jp.co.milarix.jsbv.provider.PhotoBookContentProvider");

	public static final Uri mediasUri = Uri.withAppendedPath(baseUri, "medias");

	public static final Uri clusterWithMediasUri = Uri.withAppendedPath(baseUri, "cluster_with_medias");

	public static final Uri queryNotificationLimitUri = Uri.withAppendedPath(baseUri, "query_notification_limit_1");

	public static final Uri insertNotificationUri = Uri.withAppendedPath(baseUri, "insert_notification");

	/**
	 * A URI matching none of the paths gives NO_MATCH (-1), which reaches the empty default
	 * branches.
	 */
	private static final UriMatcher uriMatcher;

	static {
		//  init matcher
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("jp.co.milarix.jsbv.provider.PhotoBookContentProvider", "medias",
				1);
		uriMatcher.addURI("jp.co.milarix.jsbv.provider.PhotoBookContentProvider", "cluster_with_medias",
				2);
		uriMatcher.addURI("jp.co.milarix.jsbv.provider.PhotoBookContentProvider", "query_notification_limit_1",
				3);
		uriMatcher.addURI("jp.co.milarix.jsbv.provider.PhotoBookContentProvider", "insert_notification",
				101);

	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// The database is opened before matching, so even an unknown URI opens it; such a URI then
		// returns null.
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(getContext()).getReadableDatabase();

		Cursor cursor = null;

		switch (uriMatcher.match(uri)) {
			case 1:
				// Only this branch supplies a default order; case 3 passes sortOrder through
				// unchanged.
				if (sortOrder == null) {
					sortOrder = BaseColumns._ID + " ASC";
				}

				cursor = db.query("medias_manage", projection, selection, selectionArgs,
						null, null, sortOrder);

				// An empty medias_manage cursor is closed before it is replaced, so only the
				// returned cursor stays open. The same projection, selection and order are reused,
				// so they must be valid for both tables.
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null) {
						cursor.close();
					}
					cursor = db.query("medias_js3", projection, selection, selectionArgs,
							null, null, sortOrder);
				}
				break;
			case 2:
				// Pass 0 uses the manage tables and pass 1 the js3 tables; the first pass that
				// returns rows breaks out with that cursor.
				for (int lp = 0, end = 2; lp < end; lp++) {
					String sql;
					String clusters;
					String mediaTags;
					String medias;
					switch (lp) {
						case 0:
							clusters = "clusters_manage";
							mediaTags = "media_tags_manage";
							medias = "medias_manage";
							break;
						case 1:
							clusters = "clusters_js3";
							mediaTags = "media_tags_js3";
							medias = "medias_js3";
							break;
						default:
							continue;
					}
					// The placeholders are replaced with the fixed table names chosen above, and
					// each occurs once. Clusters with tag_type '2' and a matching tag_result are
					// joined through media tags to media rows, sorted by production_date, then
					// _id.
					sql = new StringBuilder()
							.append("select mm.*, event_title ")
							.append("from (select cluster.server_id, cluster.event_title from %%CLUSTERS_TABLE%% cluster where tag_type = '2' and tag_result in (?, ?)) as cm ")
							.append("inner join %%MEDIA_TAGS_TABLE%% mt on (cm.server_id = mt.tag_id) ")
							.append("inner join %%MEDIAS_TABLE%% mm on (mt.media_id = mm.server_id) ")
							.append("order by mm.production_date asc, mm._id asc")
							.toString()
							.replaceAll("%%CLUSTERS_TABLE%%", clusters)
							.replaceFirst("%%MEDIA_TAGS_TABLE%%", mediaTags)
							.replaceFirst("%%MEDIAS_TABLE%%", medias);

					// The two values bind to the two placeholders of tag_result in (?, ?).
					cursor = db.rawQuery(sql, new String[]{"旅行", "Trips"});
					if (cursor == null || cursor.getCount() == 0) {
						// An empty cursor is closed only when another pass follows. On the last
						// pass it stays open and is returned, so the caller gets an empty cursor
						// rather than null.
						if (cursor != null && lp < end - 1) {
							cursor.close();
						}
						continue;
					}
					break;
				}
				break;
			case 3:
				// The trailing "1" is the LIMIT argument, so at most one notification row comes
				// back.
				cursor = db.query("photo_book_notification", projection, selection, selectionArgs, null, null, sortOrder, "1");
				break;
			default:
		}
		return cursor;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

		final SQLiteDatabase db = JsbvSchemaHelper.getInstance(getContext()).getWritableDatabase();

		switch (uriMatcher.match(uri)) {
			case 101:
				// A failure already throws from insertOrThrow; the -1 check also raises an
				// SQLiteException for a -1 result. Insert returns null in every case, so callers
				// get no row URI.
				if (db.insertOrThrow("photo_book_notification", null, values) == -1) {
					throw new SQLiteException("failed to insert photo_book_notification");
				}
			default:
		}

		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
