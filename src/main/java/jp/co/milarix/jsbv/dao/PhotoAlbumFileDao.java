/*
 * Static SQLite helpers for photo_album_file, whose rows link an album id to a file's two nullable
 * ids. Rows are inserted one at a time, read back per album as PhotoAlbumFileDto in the order
 * SQLite returns them, and removed per album or all at once. There is no update method, so
 * changing an album's files means deleting its rows and inserting again.
 */
package jp.co.milarix.jsbv.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumFileDto;

public class PhotoAlbumFileDao {

    public static long insert(SQLiteDatabase db,
                              long photoAlbumId,
                              Long fileJs3Id,
                              Long fileManageId) {
        ContentValues values = new ContentValues();
        values.put("photo_album_id", photoAlbumId);
        // Null ids are stored as SQL NULL, and findByAlbumId maps them back to null.
        values.put("file_js3_id", fileJs3Id);
        values.put("file_manage_id", fileManageId);
        // On failure this throws SQLException, and a -1 result is turned into the same exception
        // below.
        long id = db.insertOrThrow("photo_album_file", null, values);
        if (id == -1) {
            throw new SQLException("failed to insert");
        }
        return id;
    }

    /**
     * No order clause is given, so the row order is whatever SQLite returns; the result is an
     * empty list when the album has no files.
     */
    public static List<PhotoAlbumFileDto> findByAlbumId(SQLiteDatabase db, long photoAlbumId) {
        Cursor c = db.query("photo_album_file",
                new String[] {
                    "file_js3_id",
                    "file_manage_id",
                },
                "photo_album_id=?",
                new String[]{ String.valueOf(photoAlbumId) },
                null, null, null);
        List<PhotoAlbumFileDto> results = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                PhotoAlbumFileDto dto = new PhotoAlbumFileDto();
                // The isNull checks keep NULL as null, so a missing id is not read as a number.
                dto.fileJs3Id = c.isNull(0) ? null : c.getLong(0);
                dto.fileManageId = c.isNull(1) ? null : c.getLong(1);
                results.add(dto);
            }
        } finally {
            // Closed in finally, so the cursor is released even if a read throws.
            c.close();
        }
        return results;
    }

    /**
     * Returns the number of rows removed; 0 when the album had no files.
     */
    public static int deleteByAlbumId(SQLiteDatabase db, long photoAlbumId) {
        return db.delete("photo_album_file",
                "photo_album_id=?",
                new String[]{ String.valueOf(photoAlbumId) });
    }

    /**
     * Null where clause: clears every album's file rows and returns the count.
     */
    public static int deleteAll(SQLiteDatabase db) {
        return db.delete("photo_album_file", null, null);
    }

}
