/*
 * Holds one face entry as Gson reads it from server JSON, accepting either of two key names for
 * the file id and the group-people id. toContentValues turns the entry into ContentValues keyed by
 * local database column names.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

public class FaceRecord {

    @SerializedName("id")
    public long serverId;

    @SerializedName(value="fileManageId", alternate="fileJs3Id")
    public long fileManageId;

    @SerializedName("faceNumber")
    public int faceNumber;

    @SerializedName(value="faceGroupPeopleManageId", alternate="faceGroupPeopleJs3Id")
    public long faceGroupPeopleManageId;

    @SerializedName("vSyncVersion")
    public long vSyncVersion;

    public ContentValues toContentValues(boolean onSD) {
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        // storage_type is 2 when onSD is true and 1 otherwise.
        values.put("storage_type", onSD ? 2 : 1);
        values.put("file_id", fileManageId);
        values.put("face_number", faceNumber);
        values.put("face_group_people_id", faceGroupPeopleManageId);
        values.put("v_sync_version", vSyncVersion);

        return values;
    }
}
