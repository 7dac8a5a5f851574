/*
 * Reads and writes single typed preference values through a content provider, addressing each
 * value by a URI that ends in its key. Each getter queries that URI, requires exactly one row and
 * reads the second column as the requested type, throwing a RuntimeException otherwise. Each
 * setter updates the row's value column and reports whether exactly one row changed. Both sides
 * build the URI with buildPreferenceUri, so a value is found only when reads and writes use the
 * same key string.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PreferenceAccessor {

	final static String[] COLUMNS = new String[] { "key", "value" };

	/**
	 * The stored value is read as an int and only 1 counts as true; 0, 2 or -1 all give false.
	 */
	public static boolean getBoolean(ContentResolver contentResolver, String key) {

		final Uri uri = buildPreferenceUri(key);

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, null, null, null, null);
			// The checks run left to right, so a null cursor is caught before getCount is called;
			// zero rows, several rows or a failed move all throw, with the key and cursor in the
			// message.
			if (cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new RuntimeException("could not get boolean(key=" + key + ", cursor=" + cursor + ")");
			} else {
				// The query passes a null projection, so index 1 is the second column of whatever
				// the provider returns.
				return cursor.getInt(1) == 1;
			}
		} finally {
			// The finally block closes the cursor on both the return path and the throw path.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static double getDouble(ContentResolver contentResolver, String key) {

		final Uri uri = buildPreferenceUri(key);

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new RuntimeException("could not get double(key=" + key + ", cursor=" + cursor + ")");
			} else {
				return cursor.getDouble(1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static int getInt(ContentResolver contentResolver, String key) {

		final Uri uri = buildPreferenceUri(key);

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new RuntimeException("could not get int(key=" + key + ", cursor=" + cursor + ")");
			} else {
				return cursor.getInt(1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static long getLong(ContentResolver contentResolver, String key) {

		final Uri uri = buildPreferenceUri(key);

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new RuntimeException("could not get long(key=" + key + ", cursor=" + cursor + ")");
			} else {
				return cursor.getLong(1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static String getString(ContentResolver contentResolver, String key) {

		final Uri uri = buildPreferenceUri(key);

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new RuntimeException("could not get string(key=" + key + ", cursor=" + cursor + ")");
			} else {
				// A stored null comes back as null rather than causing an exception.
				return cursor.getString(1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static boolean setBoolean(ContentResolver contentResolver, String key, boolean value) {

		final Uri uri = buildPreferenceUri(key);

		final ContentValues values = new ContentValues(1);
		// The value is stored as a Boolean, while getBoolean reads an int and accepts only 1 as
		// true.
		values.put("value", Boolean.valueOf(value));

		// update never inserts: a key with no row gives 0 and so false, and a result of more than
		// one row also gives false.
		return contentResolver.update(uri, values, null, null) == 1 ;
	}

	public static boolean setDouble(ContentResolver contentResolver, String key, double value) {

		final Uri uri = buildPreferenceUri(key);

		final ContentValues values = new ContentValues(1);
		values.put("value", Double.valueOf(value));

		return contentResolver.update(uri, values, null, null) == 1 ;
	}

	public static boolean setInt(ContentResolver contentResolver, String key, int value) {

		final Uri uri = buildPreferenceUri(key);

		final ContentValues values = new ContentValues(1);
		values.put("value", Integer.valueOf(value));

		return contentResolver.update(uri, values, null, null) == 1 ;
	}

	public static boolean setLong(ContentResolver contentResolver, String key, long value) {

		final Uri uri = buildPreferenceUri(key);

		final ContentValues values = new ContentValues(1);
		values.put("value", Long.valueOf(value));

		return contentResolver.update(uri, values, null, null) == 1 ;
	}

	public static boolean setString(ContentResolver contentResolver, String key, String value) {

		final Uri uri = buildPreferenceUri(key);

		final ContentValues values = new ContentValues(1);
		values.put("value", value);

		return contentResolver.update(uri, values, null, null) == 1 ;
	}

	private static Uri buildPreferenceUri(String key) {
		// The key is appended without encoding, so a key such as a/b adds two path segments after
		// preference.
		return Uri.parse("content://jp.co.milarix.jsbv.geo.provider/preference/" + key);
	}

}
