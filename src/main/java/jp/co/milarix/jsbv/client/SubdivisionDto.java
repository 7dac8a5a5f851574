/*
 * Carries one subdivision entry, either a location or a tag, built from server JSON or from a
 * local cursor. Type 1 fills admin1 and userLocationId, and any other type fills tagResult and
 * userTagId. The fields of the other kind stay null, as does localId for entries built from JSON.
 */
package jp.co.milarix.jsbv.client;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SubdivisionDto {
    public Long localId;
    public Long serverId;
    public Long vSyncVersion;
    public String admin1;
    public Long userLocationId;
    public String tagResult;
    public Long userTagId;

    /**
     * getLong and getString throw JSONException when a key is missing. Parsing a location with
     * type 2, or the reverse, therefore fails rather than returning a half-filled DTO.
     */
    public static final SubdivisionDto fromJson(int type, JSONObject json) throws JSONException {
        SubdivisionDto subdivision = new SubdivisionDto();
        subdivision.serverId = json.getLong("id");
        subdivision.vSyncVersion = json.getLong("vSyncVersion");
        if (type == 1) {
            subdivision.admin1 = json.getString("admin1");
            subdivision.userLocationId = json.getLong("userLocationId");
        } else {
            subdivision.tagResult = json.getString("tagResult");
            subdivision.userTagId = json.getLong("userTagId");
        }
        return subdivision;
    }

    /**
     * The cursor must already be on a row. Type 1 reads the subdivision_location columns and any
     * other type reads the subdivision_tag columns, which are the same names the save methods in
     * SubdivisionApi write.
     */
    public static final SubdivisionDto fromCursor(int type, Cursor cursor) {
        SubdivisionDto subdivision;
        if (type == 1) {
            subdivision = new SubdivisionDto();
            subdivision.localId = cursor.getLong(cursor.getColumnIndex("_id"));
            subdivision.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
            subdivision.vSyncVersion = cursor.getLong(cursor.getColumnIndex("v_sync_version"));
            subdivision.admin1 = cursor.getString(cursor.getColumnIndex("admin1"));
            subdivision.userLocationId = cursor.getLong(cursor.getColumnIndex("user_location_id"));
        } else {
            subdivision = new SubdivisionDto();
            subdivision.localId = cursor.getLong(cursor.getColumnIndex("_id"));
            subdivision.serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
            subdivision.vSyncVersion = cursor.getLong(cursor.getColumnIndex("v_sync_version"));
            subdivision.tagResult = cursor.getString(cursor.getColumnIndex("tag_result"));
            subdivision.userTagId = cursor.getLong(cursor.getColumnIndex("user_tag_id"));
        }
        return subdivision;
    }
}
