/*
 * Static SQLite helpers for photo_album_tag, whose rows link an album id to a nullable user tag id
 * and a tag name. Rows are inserted one at a time, read back per album as PhotoAlbumTagDto, and
 * removed per album or all at once. There is no update method, so replacing an album's tags means
 * deleting its rows and inserting again.
 */
package jp.co.milarix.jsbv.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumTagDto;

public class PhotoAlbumTagDao {

	public static long insert(SQLiteDatabase db,
                              long photoAlbumId,
                              Long userTagId,
                              @NonNull String tagName) {
		ContentValues values = new ContentValues();
		values.put("photo_album_id", photoAlbumId);
		// A null userTagId is stored as SQL NULL, while tagName is marked @NonNull.
		values.put("user_tag_id", userTagId);
		values.put("tag_name", tagName);
		// On failure this throws SQLException, and a -1 result is turned into the same exception
		// below.
		long id = db.insertOrThrow("photo_album_tag", null, values);
		if (id == -1) {
			throw new SQLException("failed to insert");
		}
		return id;
	}

	public static List<PhotoAlbumTagDto> findByAlbumId(SQLiteDatabase db, long photoAlbumId) {
		Cursor c = db.query("photo_album_tag",
				new String[] {
						"user_tag_id",
						"tag_name",
				},
				"photo_album_id=?",
				new String[]{ String.valueOf(photoAlbumId) },
				null, null, null);
		List<PhotoAlbumTagDto> results = new ArrayList<>();
		try {
			while (c.moveToNext()) {
				PhotoAlbumTagDto dto = new PhotoAlbumTagDto();
				// NULL stays null here; the tag name is read directly with getString.
				dto.userTagId = c.isNull(0) ? null : c.getLong(0);
				dto.tagName = c.getString(1);
				results.add(dto);
			}
		} finally {
			c.close();
		}
		return results;
	}

	/**
	 * Returns the number of rows removed; 0 when the album had no tags.
	 */
	public static int deleteByAlbumId(SQLiteDatabase db, long photoAlbumId) {
		return db.delete("photo_album_tag",
				"photo_album_id=?",
				new String[]{ String.valueOf(photoAlbumId) });
	}

	/**
	 * Null where clause: deletes every tag row and returns the count.
	 */
	public static int deleteAll(SQLiteDatabase db) {
		return db.delete("photo_album_tag", null, null);
	}
}
