/*
 * Static SQLite helpers for photo_album_face, whose rows link an album id to a face group's two
 * ids. Rows are inserted one at a time, read back per album as PhotoAlbumFaceDto, and removed per
 * album or all at once. There is no update method, so changing an album's faces means deleting its
 * rows and inserting again.
 */
package jp.co.milarix.jsbv.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumFaceDto;

public class PhotoAlbumFaceDao {

	public static long insert(SQLiteDatabase db,
                              long photoAlbumId,
                              Long faceGroupJs3Id,
                              Long faceGroupManageId) {
		ContentValues values = new ContentValues();
		values.put("photo_album_id", photoAlbumId);
		// A null Long is stored as SQL NULL, which findByAlbumId maps back to null.
		values.put("face_group_js3_id", faceGroupJs3Id);
		values.put("face_group_manage_id", faceGroupManageId);
		// On failure this throws SQLException, and a -1 result is turned into the same exception
		// below.
		long id = db.insertOrThrow("photo_album_face", null, values);
		if (id == -1) {
			throw new SQLException("failed to insert");
		}
		return id;
	}

	public static List<PhotoAlbumFaceDto> findByAlbumId(SQLiteDatabase db, long photoAlbumId) {
		Cursor c = db.query("photo_album_face",
				new String[] {
						"face_group_js3_id",
						"face_group_manage_id",
				},
				"photo_album_id=?",
				new String[]{ String.valueOf(photoAlbumId) },
				null, null, null);
		List<PhotoAlbumFaceDto> results = new ArrayList<>();
		try {
			while (c.moveToNext()) {
				PhotoAlbumFaceDto dto = new PhotoAlbumFaceDto();
				// The isNull checks keep NULL as null; calling getLong alone would not preserve
				// that.
				dto.faceGroupJs3Id = c.isNull(0) ? null : c.getLong(0);
				dto.faceGroupManageId = c.isNull(1) ? null : c.getLong(1);
				results.add(dto);
			}
		} finally {
			c.close();
		}
		return results;
	}

	/**
	 * Returns the number of rows removed; 0 when the album had no faces.
	 */
	public static int deleteByAlbumId(SQLiteDatabase db, long photoAlbumId) {
		return db.delete("photo_album_face",
				"photo_album_id=?",
				new String[]{ String.valueOf(photoAlbumId) });
	}

	/**
	 * Null where clause: clears the whole table and returns the row count.
	 */
	public static int deleteAll(SQLiteDatabase db) {
		return db.delete("photo_album_face", null, null);
	}

}
