/*
 * Keeps face groups in sync between the server and two local tables, face_group_manage and
 * face_group_js3. fetchFromServer pulls changes since a version kept in shared preferences,
 * insertFace and updateFace write rows, and updateSelectFlagOnServer pushes a selection change
 * back. loadSelected and the query methods read rows back, but they keep only groups whose face
 * image already exists on disk. That check uses the same path layout that getManageFacePath,
 * getJs3FacePath and the list*FacePaths queries build, and the listed pairs map each remote URL to
 * that same local path.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.helper.ServerChecker;

public class FaceGroupRepository {

	/**
	 * ユーザー人物同期設定情報一覧を、サーバーだけから取得する。
	 * 
	 * @param exServiceId
	 *            外部サービスID
	 * @param chargeAccountId
	 *            JS3の課金アカウントID
	 */
	public static List<FaceGroup> fetchFromServer(Context context,
			Long exServiceId, Long chargeAccountId) {
		final List<FaceGroup> faceGroups = new ArrayList<FaceGroup>();
		final SharedPreferences p = AppUtils.getDefaultPrefs(context);

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		final long fromSyncVer;
		final int dataType;
		// exServiceId wins when both ids are given. When both are null, no request is made and the
		// empty list is returned.
		if (exServiceId != null) {
			// マネージ版
			params.add(new BasicNameValuePair("exServiceId", exServiceId
					.toString()));
			// Each external service keeps its own version key, while the JS3 side shares a single
			// key.
			String prefKey = "pref.key.facegroupmanagelogver."
					+ exServiceId;
			fromSyncVer = p.getLong(prefKey, 0);
			dataType = 1;
		} else if (chargeAccountId != null) {
			// JS3版
			params.add(new BasicNameValuePair("chargeAccountId", chargeAccountId
					.toString()));
			fromSyncVer = p.getLong("pref.key.facegroupjs3logver", 0);
			dataType = 2;
		} else {
			return faceGroups;
		}
		// fromVer is read as 0 when no version has been saved yet.
		params.add(new BasicNameValuePair("fromVer", Long.toString(fromSyncVer)));

		final HttpClient client = new DefaultHttpClient();
		final HttpGet request = JsbvClient.buildGetRequest(
				"https://www.app-server.example/api/family/faceGroupList",
				params);
		try {
			ServerChecker checker = ServerChecker.getInstance();
			// An unreachable server is turned into an IOException so it takes the same path as a
			// network error: it is logged, and the list returned is empty.
			if(!checker.isJsbvReachable(context)) {
				throw new IOException("JsbvServerApp status is revoked.");
			}
			
			final HttpResponse response = client.execute(request);
			// Any status other than 200 returns the empty list and leaves the stored version
			// unchanged, so the next call asks again from the same version.
			if (response.getStatusLine().getStatusCode() == 200) {
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								response.getEntity().getContent()));
				final StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} finally {
					reader.close();
				}

				// The body must be a JSON array of objects. A parse error partway through keeps
				// the groups already added and skips saving the version.
				final JSONArray jsonArray = new JSONArray(sb.toString());
				for (int i = 0, sz = jsonArray.length(); i < sz; i++) {
					final JSONObject jsonItem = jsonArray.getJSONObject(i);
					final FaceGroup faceGroup = FaceGroup.fromJson(jsonItem,
							dataType, exServiceId, chargeAccountId);
					faceGroups.add(faceGroup);
				}

				// The next fromVer is stored as Current-SyncVer plus one: a header of 41 makes the
				// next request ask from 42.
				final long newSyncVer = Long.valueOf(response
						.getFirstHeader("Current-SyncVer").getValue());

				if (dataType == 1) {
					String prefKey = "pref.key.facegroupmanagelogver."
							+ exServiceId;
					p.edit().putLong(prefKey, newSyncVer + 1).commit();
				} else {
					p.edit()
							.putLong("pref.key.facegroupjs3logver",
									newSyncVer + 1).commit();
				}
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			// The connection manager is shut down on every exit, including the early throw from
			// the reachability check.
			client.getConnectionManager().shutdown();
		}

		return faceGroups;
	}

	/**
	 * サーバー上の人物選択フラグを更新する。
	 * 
	 * @param dataType
	 *            マネージ(1)かJS3(2)か
	 * @param faceGroupIdOrTaskId
	 *            人物群ID
	 * @param selected
	 *            人物群選択フラグ
	 * @return サーバーからの応答を待ち、成功したか失敗したかを返す。
	 */
	public static final boolean updateSelectFlagOnServer(Context context,
			int dataType, long faceGroupIdOrTaskId, boolean selected) {
		// The id is sent as faceGroupId whatever it holds, and the selection is sent as 1 or 0.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dataType", Integer.toString(dataType)));
		params.add(new BasicNameValuePair("faceGroupId", Long
				.toString(faceGroupIdOrTaskId)));
		params.add(new BasicNameValuePair("selectFlag", selected ? "1" : "0"));
		final HttpPost request = JsbvClient.buildPostRequest(
				"https://www.task-server.example/api/family/faceGroupUpdate",
				params);
		final HttpClient client = JsbvClient.createHttpClient();

		try {
			ServerChecker checker = ServerChecker.getInstance();
			// An unreachable task server, a network failure and any non-200 status all return
			// false; only a 200 returns true.
			if(!checker.isJsbvTaskReachable(context)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			
			final HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				return true;
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}

		return false;
	}

	/**
	 * ローカルのDBから、選択されている人物群の情報を取得する。
	 * 
	 * @return 顔写真がローカルに存在する、選択中の人物群の一覧
	 */
	public static List<FaceGroup> loadSelected(Context context) {
		final SQLiteDatabase db = JsbvSchemaHelper.getInstance(context)
				.getReadableDatabase();
		final List<FaceGroup> result = new ArrayList<FaceGroup>();
		// Matches rows whose select_flag is 1. Manage groups come first in the result, then JS3
		// groups.
		String selectionArgs[] = { "1" };

		List<FaceGroup> results;
		results = queryManageFaces(context, db, "select_flag=?", selectionArgs);
		result.addAll(results);

		results = queryJs3Faces(context, db, "select_flag=?", selectionArgs);
		result.addAll(results);

		return result;
	}

	/**
	 * Rows come back in the database's order, each read as the JS3 variant. selection may be null
	 * to read every row.
	 */
	public static List<FaceGroup> queryJs3Faces(Context context,
			SQLiteDatabase db, String selection, String[] selectionArgs) {
		final List<FaceGroup> faceGroups = new ArrayList<FaceGroup>();
		final Cursor c = db.query("face_group_js3", null,
				selection, selectionArgs, null, null, null);
		if (c == null) {
			return faceGroups;
		}

		while (c.moveToNext()) {
			FaceGroup faceGroup = FaceGroup
					.fromCursor(c, 2);
			// The path needs chargeAccountId, fileJs3Id and faceNumber, all of which fromCursor
			// reads for the JS3 variant.
			if (!new File(getJs3FacePath(context, faceGroup)).exists()) {
				// 本当に、パスに顔写真が存在する人物群だけに絞り込む
				continue;
			}
			faceGroups.add(faceGroup);
		}
		c.close();
		return faceGroups;
	}

	/**
	 * Works the same as queryJs3Faces, but over face_group_manage, with paths from
	 * getManageFacePath.
	 */
	public static List<FaceGroup> queryManageFaces(Context context,
			SQLiteDatabase db, String selection, String[] selectionArgs) {
		final List<FaceGroup> faceGroups = new ArrayList<FaceGroup>();
		final Cursor c = db.query("face_group_manage",
				null, selection, selectionArgs, null, null, null);
		if (c == null) {
			return faceGroups;
		}

		while (c.moveToNext()) {
			FaceGroup faceGroup = FaceGroup
					.fromCursor(c, 1);
			if (!new File(getManageFacePath(context, faceGroup)).exists()) {
				// 本当に、パスに顔写真が存在する人物群だけに絞り込む
				continue;
			}
			faceGroups.add(faceGroup);
		}
		c.close();
		return faceGroups;
	}

	/**
	 * dataType 1 writes to face_group_manage, and any other value writes to face_group_js3. With
	 * CONFLICT_IGNORE, a row that breaks a table constraint is skipped and -1 is returned instead
	 * of throwing.
	 */
	public static final long insertFace(SQLiteDatabase db, int dataType,
			FaceGroup f) {
		ContentValues cv = f.toContentValues();
		if (dataType == 1) {
			return db.insertWithOnConflict(
					"face_group_manage", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);

		} else {
			return db.insertWithOnConflict(
					"face_group_js3", null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * Changes only face_count and select_flag of rows whose server_id equals f.serverId. Returns
	 * the number of rows changed, which is 0 when the group is not stored yet.
	 */
	public static final int updateFace(SQLiteDatabase db, int dataType,
			FaceGroup f) {
		ContentValues cv = new ContentValues();
		cv.put("face_count", f.faceCount);
		cv.put("select_flag", f.selectFlag);

		if (dataType == 1) {
			return db.update("face_group_manage", cv,
					"server_id=?",
					new String[] { Long.toString(f.serverId) });
		} else {
			return db.update("face_group_js3", cv,
					"server_id=?",
					new String[] { Long.toString(f.serverId) });
		}
	}

	/**
	 * Empties both face-group tables; the image files on disk are left in place.
	 */
	public static final void deleteAll(SQLiteDatabase db) {
		db.delete("face_group_manage", null, null);
		db.delete("face_group_js3", null, null);
	}

	/**
	 * Builds filesDir plus /manage/{exServiceId}/face/{fileManageId}_{faceNumber}.jpeg by token
	 * replacement. For example, exServiceId 5, fileManageId 12 and faceNumber 3 give
	 * filesDir/manage/5/face/12_3.jpeg.
	 */
	public static final String getManageFacePath(Context context, FaceGroup f) {
		String manageFacePathFormat = "/manage/%%EX_SERVICE_ID%%/face/%%FILE_MANAGE_ID%%_%%FACE_NUMBER%%.jpeg";
		manageFacePathFormat = manageFacePathFormat.replace(
				"%%EX_SERVICE_ID%%",
				Long.toString(f.exServiceId));
		manageFacePathFormat = manageFacePathFormat.replace(
				"%%FILE_MANAGE_ID%%",
				Long.toString(f.fileManageId));
		manageFacePathFormat = manageFacePathFormat.replace(
				"%%FACE_NUMBER%%",
				Integer.toString(f.faceNumber));

		return context.getFilesDir().getAbsolutePath() + manageFacePathFormat;
	}

	/**
	 * The first path segment is filled with chargeAccountId even though its token is named
	 * EX_SERVICE_ID. For example, chargeAccountId 7, fileJs3Id 20 and faceNumber 1 give
	 * filesDir/js3/7/face/20_1.jpeg.
	 */
	public static final String getJs3FacePath(Context context, FaceGroup f) {
		String js3FacePathFormat = "/js3/%%EX_SERVICE_ID%%/face/%%FILE_JS3_ID%%_%%FACE_NUMBER%%.jpeg";
		js3FacePathFormat = js3FacePathFormat.replace(
				"%%EX_SERVICE_ID%%",
				Long.toString(f.chargeAccountId));
		js3FacePathFormat = js3FacePathFormat.replace(
				"%%FILE_JS3_ID%%",
				Long.toString(f.fileJs3Id));
		js3FacePathFormat = js3FacePathFormat.replace(
				"%%FACE_NUMBER%%",
				Integer.toString(f.faceNumber));

		return context.getFilesDir().getAbsolutePath() + js3FacePathFormat;
	}

	/**
	 * Returns one pair per manage row: first the remote image URL, then the local path. Both are
	 * built by SQL string concatenation inside the query itself.
	 */
	public static final List<Pair<String, String>> listManageFacePaths(
			Context context) {
		List<Pair<String, String>> r = new ArrayList<Pair<String, String>>();

		// データベースから、パスを取得
		String urlExpr = "'https://s3-ap-northeast-1.amazonaws.com/photo-store/manage/' || ex_service_id || '/face/' || file_manage_id || '_' || face_number || '.jpeg' as url";
		// The local path expression must match getManageFacePath, because queryManageFaces checks
		// for files at that path.
		String pathExpr = "'" + context.getFilesDir().getAbsolutePath()
				+ "/manage/' || ex_service_id || '/face/' || file_manage_id || '_' || face_number || '.jpeg' as path";

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(context)
				.getReadableDatabase();
		Cursor c = db.query("face_group_manage",
				new String[] { urlExpr, pathExpr }, null, null, null, null,
				null);
		if (c == null) {
			return r;
		}
		while (c.moveToNext()) {
			r.add(new Pair<String, String>(c.getString(0), c.getString(1)));
		}
		c.close();
		return r;
	}

	/**
	 * Works the same as listManageFacePaths, but for face_group_js3, keyed by charge_account_id
	 * and file_js3_id.
	 */
	public static final List<Pair<String, String>> listJs3FacePaths(
			Context context) {
		List<Pair<String, String>> r = new ArrayList<Pair<String, String>>();

		// データベースから、パスを取得
		String urlExpr = "'https://s3-ap-northeast-1.amazonaws.com/photo-store/js3/' || charge_account_id || '/face/' || file_js3_id || '_' || face_number || '.jpeg' as url";
		// Must stay in step with getJs3FacePath for JS3 rows to pass the file check in
		// queryJs3Faces.
		String pathExpr = "'" + context.getFilesDir().getAbsolutePath()
				+ "/js3/' || charge_account_id || '/face/' || file_js3_id || '_' || face_number || '.jpeg' as path";

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(context)
				.getReadableDatabase();
		Cursor c = db.query("face_group_js3",
				new String[] { urlExpr, pathExpr }, null, null, null, null,
				null);
		if (c == null) {
			return r;
		}
		while (c.moveToNext()) {
			r.add(new Pair<String, String>(c.getString(0), c.getString(1)));
		}
		c.close();
		return r;
	}
}
