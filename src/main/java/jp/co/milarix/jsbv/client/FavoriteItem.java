/*
 * Carries one favorite flag for a file, parsed from server JSON and turned into ContentValues for
 * a local row. dataType 1 fills fileManageId and 2 fills fileJs3Id; any other value returns an
 * item with every field zero.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteItem {

	public long serverId;
	public long fileManageId;
	public long fileJs3Id;
	public int favoriteFlag;
	public long vSyncVersion;

	public static FavoriteItem fromJson(JSONObject json, int dataType)
			throws JSONException {
		FavoriteItem f = new FavoriteItem();

		// 1: マネージ、2: JS3
		switch (dataType) {
		case 1:
			f.serverId = json.getLong("id");
			f.fileManageId = json.getLong("fileManageId");
			f.favoriteFlag = json.getInt("favoriteFlag");
			f.vSyncVersion = json.getLong("vSyncVersion");
			break;
		case 2:
			f.serverId = json.getLong("id");
			f.fileJs3Id = json.getLong("fileJs3Id");
			f.favoriteFlag = json.getInt("favoriteFlag");
			f.vSyncVersion = json.getLong("vSyncVersion");
			break;
		}

		return f;
	}

	/**
	 * The variant is chosen by fileManageId alone: a positive value writes file_manage_id, while 0
	 * writes file_js3_id. The other three columns are the same either way.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		if (fileManageId > 0) {
			cv.put("server_id", serverId);
			cv.put("file_manage_id", fileManageId);
			cv.put("favorite_flag", favoriteFlag);
			cv.put("v_sync_version", vSyncVersion);
		} else {
			cv.put("server_id", serverId);
			cv.put("file_js3_id", fileJs3Id);
			cv.put("favorite_flag", favoriteFlag);
			cv.put("v_sync_version", vSyncVersion);
		}

		return cv;
	}
}
