/*
 * Maps one face group between server JSON, a local database row and ContentValues for writing
 * back. dataType selects the variant: 1 fills fileManageId and exServiceId, 2 fills fileJs3Id and
 * chargeAccountId, and both factories return null for any other value. The column names match the
 * face_group_manage and face_group_js3 tables that FaceGroupRepository reads and writes.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceGroup {

	public Long localId;
	public Long serverId;
	public Long fileManageId;
	public Long exServiceId; // マネージ用
	public Long fileJs3Id;
	public Long chargeAccountId; // JS3用
	public Integer faceNumber;
	public Integer homeFlag;
	public Integer faceCount;
	public Integer selectFlag;
	public Long vSyncVersion;

	/**
	 * exServiceId and chargeAccountId are not read from the JSON; the caller's value is copied in
	 * for the chosen variant. A missing shared key throws JSONException before dataType is even
	 * checked.
	 */
	public static FaceGroup fromJson(JSONObject json, int dataType,
			Long exServiceId, Long chargeAccountId) throws JSONException {
		FaceGroup faceGroup = new FaceGroup();

		faceGroup.serverId = json.getLong("id");
		faceGroup.faceNumber = json.getInt("faceNumber");
		faceGroup.homeFlag = json.getInt("homeFlag");
		faceGroup.faceCount = json.getInt("faceCount");
		faceGroup.selectFlag = json.getInt("selectFlag");
		faceGroup.vSyncVersion = json.getLong("vSyncVersion");

		// 1: マネージ、2: JS3
		switch (dataType) {
		case 1:
			faceGroup.fileManageId = json.getLong("fileManageId");
			faceGroup.exServiceId = exServiceId;
			break;
		case 2:
			faceGroup.fileJs3Id = json.getLong("fileJs3Id");
			faceGroup.chargeAccountId = chargeAccountId;
			break;
		default:
			return null;
		}

		return faceGroup;
	}

	/**
	 * Reads the cursor's current row without moving the cursor. The cursor must come from the
	 * table that matches dataType, because the variant columns are looked up by name.
	 */
	public static FaceGroup fromCursor(Cursor c, int dataType) {
		FaceGroup faceGroup = new FaceGroup();

		faceGroup.localId = c.getLong(c
				.getColumnIndex("_id"));
		faceGroup.serverId = c
				.getLong(c
						.getColumnIndex("server_id"));
		faceGroup.faceNumber = c
				.getInt(c
						.getColumnIndex("face_number"));
		faceGroup.homeFlag = c
				.getInt(c
						.getColumnIndex("home_flag"));
		faceGroup.faceCount = c
				.getInt(c
						.getColumnIndex("face_count"));
		faceGroup.selectFlag = c
				.getInt(c
						.getColumnIndex("select_flag"));
		faceGroup.vSyncVersion = c
				.getLong(c
						.getColumnIndex("v_sync_version"));

		switch (dataType) {
		case 1:
			faceGroup.fileManageId = c
					.getLong(c
							.getColumnIndex("file_manage_id"));
			faceGroup.exServiceId = c
					.getLong(c
							.getColumnIndex("ex_service_id"));
			break;
		case 2:
			faceGroup.fileJs3Id = c
					.getLong(c
							.getColumnIndex("file_js3_id"));
			faceGroup.chargeAccountId = c
					.getLong(c
							.getColumnIndex("charge_account_id"));
			break;
		default:
			return null;
		}

		return faceGroup;
	}

	/**
	 * The variant columns are chosen by fileManageId, not by a stored dataType. A positive
	 * fileManageId writes the manage columns, while null or 0 writes the JS3 ones. localId is not
	 * written.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("server_id", serverId);
		cv.put("face_number", faceNumber);
		cv.put("home_flag", homeFlag);
		cv.put("face_count", faceCount);
		cv.put("select_flag", selectFlag);
		cv.put("v_sync_version", vSyncVersion);
		if (fileManageId != null && fileManageId > 0) {
			cv.put("file_manage_id", fileManageId);
			cv.put("ex_service_id", exServiceId);
		} else {
			cv.put("file_js3_id", fileJs3Id);
			cv.put("charge_account_id", chargeAccountId);
		}

		return cv;
	}
}
