/*
 * Static SQLite helpers for the photo_album table, with rows keyed by server_id and mapped to
 * PhotoAlbumDto. Each method uses the open database passed in and runs one statement, so any
 * transaction is left to the caller. The three finders select the same eleven columns in the same
 * order and read them by position, so a change to any projection must keep its index mapping in
 * step. Rows are marked through delete_flag rather than removed here, and countActive and the
 * finders filter on whatever flag value the caller passes.
 */
package jp.co.milarix.jsbv.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;

public class PhotoAlbumDao {

    /**
     * Returns the number of rows whose delete_flag equals the value passed, using a bound count(*)
     * query; 0 when none match.
     */
    public static long countActive(SQLiteDatabase db, int deleteFlag) {
        return DatabaseUtils.longForQuery(db, "select count(*) from photo_album" +
                " where delete_flag=?",
                new String[]{ String.valueOf(deleteFlag) });
    }

    /**
     * Inserts one row with every album column and returns the new SQLite rowid; the DTO's file,
     * face and tag lists are not stored by this method.
     */
    public static long insert(SQLiteDatabase db,
                              long serverId,
                              int dataType,
                              int albumType,
                              int babyFlag,
                              @NonNull String titleName,
                              long frontFileId,
                              long startDatetime,
                              long endDatetime,
                              int printFlag,
                              int deleteFlag,
                              long vSyncVersion) {
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("data_type", dataType);
        values.put("album_type", albumType);
        values.put("baby_flag", babyFlag);
        values.put("title_name", titleName);
        values.put("front_file_id", frontFileId);
        values.put("start_datetime", startDatetime);
        values.put("end_datetime", endDatetime);
        values.put("print_flag", printFlag);
        values.put("delete_flag", deleteFlag);
        values.put("v_sync_version", vSyncVersion);
        // insertOrThrow throws SQLException on failure, and the check below turns a -1 result into
        // the same exception, so callers get either a valid rowid or an exception.
        long id = db.insertOrThrow("photo_album", null, values);
        if (id == -1) {
            throw new SQLException("failed to insert");
        }
        return id;
    }

    /**
     * Returns a DTO for the first matching row. When no row matches, the DTO still comes back with
     * every field at its default (0 or null), so use existsByServerId to tell a miss from a real
     * row.
     */
    public static PhotoAlbumDto findByServerId(SQLiteDatabase db, long serverId) {
        Cursor c = db.query("photo_album",
                new String[] {
                    "server_id",
                    "data_type",
                    "album_type",
                    "baby_flag",
                    "title_name",
                    "front_file_id",
                    "start_datetime",
                    "end_datetime",
                    "print_flag",
                    "delete_flag",
                    "v_sync_version",
                },
                "server_id=?",
                new String[]{ String.valueOf(serverId) },
                null, null, null);
        // Created before the cursor is checked, which is why a miss returns an empty object rather
        // than null.
        PhotoAlbumDto dto = new PhotoAlbumDto();
        try {
            // Only the first row is read, even if server_id appears more than once.
            if (c.moveToFirst()) {
                // Indexes follow the projection order; column 0 is server_id, so dto.id receives
                // the server id.
                dto.id = c.getLong(0);
                dto.dataType = c.getInt(1);
                dto.albumType = c.getInt(2);
                dto.babyFlag = c.getInt(3);
                dto.titleName = c.getString(4);
                dto.frontFileId = c.getLong(5);
                dto.startDatetime = c.getLong(6);
                dto.endDatetime = c.getLong(7);
                dto.printFlag = c.getInt(8);
                dto.deleteFlag = c.getInt(9);
                dto.vSyncVersion = c.getLong(10);
            }
        } finally {
            // Closed in finally, so the cursor is released even if a read throws.
            c.close();
        }
        return dto;
    }

    /**
     * Lists every row with the given delete_flag, highest server id first; returns an empty list
     * when none match.
     */
    public static List<PhotoAlbumDto> findByDeleteFlag(SQLiteDatabase db, int deleteFlag) {
        Cursor c = db.query("photo_album",
                new String[] {
                        "server_id",
                        "data_type",
                        "album_type",
                        "baby_flag",
                        "title_name",
                        "front_file_id",
                        "start_datetime",
                        "end_datetime",
                        "print_flag",
                        "delete_flag",
                        "v_sync_version",
                },
                "delete_flag=?",
                new String[]{ String.valueOf(deleteFlag) },
                null, null, "server_id desc");
        List<PhotoAlbumDto> result = new ArrayList<>();
        try {
            // moveToNext starts before the first row, so each row is visited once; for example,
            // rows with server_id 5 and 9 are added as 9 then 5.
            while (c.moveToNext()) {
                PhotoAlbumDto dto = new PhotoAlbumDto();
                dto.id = c.getLong(0);
                dto.dataType = c.getInt(1);
                dto.albumType = c.getInt(2);
                dto.babyFlag = c.getInt(3);
                dto.titleName = c.getString(4);
                dto.frontFileId = c.getLong(5);
                dto.startDatetime = c.getLong(6);
                dto.endDatetime = c.getLong(7);
                dto.printFlag = c.getInt(8);
                dto.deleteFlag = c.getInt(9);
                dto.vSyncVersion = c.getLong(10);
                result.add(dto);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Same mapping as findByDeleteFlag, but also filtered by album_type and sorted by end_datetime
     * ascending; for example, end times 200 and 100 come back as 100 then 200.
     */
    public static List<PhotoAlbumDto> findByAlbumTypeAndDeleteFlag(SQLiteDatabase db, int albumType, int deleteFlag) {
        Cursor c = db.query("photo_album",
                new String[] {
                        "server_id",
                        "data_type",
                        "album_type",
                        "baby_flag",
                        "title_name",
                        "front_file_id",
                        "start_datetime",
                        "end_datetime",
                        "print_flag",
                        "delete_flag",
                        "v_sync_version",
                },
                "album_type=? AND " +
                "delete_flag=?",
                new String[]{ String.valueOf(albumType), String.valueOf(deleteFlag) },
                null, null, "end_datetime");
        List<PhotoAlbumDto> result = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                PhotoAlbumDto dto = new PhotoAlbumDto();
                dto.id = c.getLong(0);
                dto.dataType = c.getInt(1);
                dto.albumType = c.getInt(2);
                dto.babyFlag = c.getInt(3);
                dto.titleName = c.getString(4);
                dto.frontFileId = c.getLong(5);
                dto.startDatetime = c.getLong(6);
                dto.endDatetime = c.getLong(7);
                dto.printFlag = c.getInt(8);
                dto.deleteFlag = c.getInt(9);
                dto.vSyncVersion = c.getLong(10);
                result.add(dto);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Rewrites the changeable columns of rows with this server id and leaves data_type and
     * album_type as they were inserted. Returns the number of rows changed, which is 0 when no row
     * has that server id.
     */
    public static int updateByServerId(SQLiteDatabase db,
                                       long serverId,
                                       int babyFlag,
                                       @NonNull String titleName,
                                       long frontFileId,
                                       long startDatetime,
                                       long endDatetime,
                                       int printFlag,
                                       int deleteFlag,
                                       long vSyncVersion) {
        ContentValues values = new ContentValues();
        values.put("baby_flag", babyFlag);
        values.put("title_name", titleName);
        values.put("front_file_id", frontFileId);
        values.put("start_datetime", startDatetime);
        values.put("end_datetime", endDatetime);
        values.put("print_flag", printFlag);
        values.put("delete_flag", deleteFlag);
        values.put("v_sync_version", vSyncVersion);
        return db.update("photo_album", values, "server_id=?", new String[]{ String.valueOf(serverId) });
    }

    /**
     * Changes only delete_flag. The flag comes before the server id in the argument list, so
     * callers must keep that order.
     */
    public static int updateDeleteFlagByServerId(SQLiteDatabase db, int deleteFlag, long serverId) {
        ContentValues values = new ContentValues();
        values.put("delete_flag", deleteFlag);
        return db.update("photo_album", values, "server_id=?", new String[]{ String.valueOf(serverId) });
    }

    /**
     * A null where clause updates every row; the return value is the number of rows touched.
     */
    public static int updateAllDeleteFlag(SQLiteDatabase db, int deleteFlag) {
        ContentValues values = new ContentValues();
        values.put("delete_flag", deleteFlag);
        return db.update("photo_album", values, null, null);
    }

    /**
     * True when at least one row has this server id, found by comparing count(*) with 0.
     */
    public static boolean existsByServerId(SQLiteDatabase db, long serverId) {
        return DatabaseUtils.longForQuery(db,
                "select count(*) from photo_album" +
                        " where server_id=?",
                new String[]{ String.valueOf(serverId) }) != 0L;
    }
}
