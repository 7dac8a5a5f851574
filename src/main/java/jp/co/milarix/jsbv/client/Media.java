/*
 * Represents one photo or video that comes either from the device MediaStore (sourceType 1) or
 * from a database row (sourceType 2). A row is either a managed-service file, marked by a "mid"
 * column, or a JS3 file. fromCursorWithPrefix and toContentValues map the same column set and both
 * branch on that distinction, and the Parcel constructor and writeToParcel must keep one shared
 * field order. Favourite lookup, deletion and thumbnail URLs branch on isJs3(), which tests
 * chargeAccountId, and on sourceType. Local items are looked up in MediaStore by localId, and
 * cloud items are reached through content-provider URIs.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsbv.res.StringRes;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.provider.BackupViewerUris;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Media implements Parcelable {
	
	
    /**
     * Holds the database "_id" for database items, or the MediaStore row id when sourceType is 1;
     * it is set to -1 when reading "_id" throws.
     */
    public long				localId;
	public long 			serverId;
	public long 			manageId;
	public long 			exServiceId;
	public long 			js3Id;
	public long 			chargeAccountId;
	/**
	 * Parceled as an int but neither read from nor written to the cursor; when true, getMediumUri
	 * uses the stored thumbnail addressed by localSlot.
	 */
	public boolean          hasLocalCopy;
    public int              localSlot;
	public String 			contentType;
    public String           downloadedPath;
	/**
	 * Only carried through the Parcel; the cursor mapping does not touch it.
	 */
	public int				state;
	public String			serviceType;
	public String 			cloudPath;
	public String 			localPath;
	public int				fileType;
	public String 			fileName;
	public long 			productionDate;
	public long 			fileSize;
	public String 			deviceName;
	public String 			deviceId;
	public String 			metadata1;
	public String 			metadata2;
	public String 			metadata3;
	public String 			metadata4;
	public String 			metadata5;
	public String 			metadata6;
	public String 			metadata7;
	public String 			metadata8;
	public String 			metadata9;
	public String 			metadata10;
	public long 			vSyncVersion;
    public int				sourceType; //1: ローカル, 2: DB
    /**
     * Carried by none of Parcel, cursor or ContentValues.
     */
    public Integer          tag;
	
	public static Media fromCursor(Cursor c) {
        // Reads unprefixed column names, for example "server_id".
        return fromCursorWithPrefix(c, "");
	}

    /**
     * The prefix is prepended to every column name, so prefix "m_" reads "m_server_id", "m_mid"
     * and so on; this lets one row of a joined query be read under aliased names.
     */
    public static Media fromCursorWithPrefix(Cursor c, String prefix) {
        Media media = new Media();
        // Any exception while reading "_id" leaves localId at -1 instead of aborting the whole
        // read.
        try {
            media.localId = c.getLong(c.getColumnIndex(prefix + "_id"));
        }catch(Exception e) {
            media.localId = -1;
        }
        media.serverId = c.getLong(c.getColumnIndex(prefix + "server_id"));

        // The managed branch is taken only when "mid" sits at a column index above 0 and holds a
        // non-null value. Otherwise the JS3 columns are read and serviceType is forced to "js3",
        // while manageId stays 0.
        if (c.getColumnIndex(prefix + "mid") > 0 && !c.isNull(c.getColumnIndex(prefix + "mid"))) {
            media.manageId = c.getLong(c.getColumnIndex(prefix + "mid"));
            media.exServiceId = c.getLong(c.getColumnIndex(prefix + "ex_service_id"));
            media.serviceType = c.getString(c.getColumnIndex(prefix + "service_type"));
            media.cloudPath = c.getString(c.getColumnIndex(prefix + "cloud_path"));
        } else {
            media.js3Id = c.getLong(c.getColumnIndex(prefix + "jid"));
            media.chargeAccountId = c.getLong(c.getColumnIndex(prefix + "charge_account_id"));
            media.contentType = c.getString(c.getColumnIndex(prefix + "content_type"));
            media.serviceType = "js3";
        }
        media.localPath = c.getString(c.getColumnIndex(prefix + "local_path"));
        media.downloadedPath = c.getString(c.getColumnIndex(prefix + "downloaded_path"));
        media.fileType = c.getInt(c.getColumnIndex(prefix + "file_type"));
        media.fileName = c.getString(c.getColumnIndex(prefix + "file_name"));
        media.productionDate = c.getLong(c.getColumnIndex(prefix + "production_date"));
        media.fileSize = c.getLong(c.getColumnIndex(prefix + "file_size"));
        media.deviceId = c.getString(c.getColumnIndex(prefix + "device_id"));
        media.deviceName = c.getString(c.getColumnIndex(prefix + "device_name"));
        media.metadata1 = c.getString(c.getColumnIndex(prefix + "metadata1"));
        media.metadata2 = c.getString(c.getColumnIndex(prefix + "metadata2"));
        media.metadata3 = c.getString(c.getColumnIndex(prefix + "metadata3"));
        media.metadata4 = c.getString(c.getColumnIndex(prefix + "metadata4"));
        media.metadata5 = c.getString(c.getColumnIndex(prefix + "metadata5"));
        media.metadata6 = c.getString(c.getColumnIndex(prefix + "metadata6"));
        media.metadata7 = c.getString(c.getColumnIndex(prefix + "metadata7"));
        media.metadata8 = c.getString(c.getColumnIndex(prefix + "metadata8"));
        media.metadata9 = c.getString(c.getColumnIndex(prefix + "metadata9"));
        media.metadata10 = c.getString(c.getColumnIndex(prefix + "metadata10"));
        media.vSyncVersion = c.getLong(c.getColumnIndex(prefix + "v_sync_version"));
        // Always marks a cursor-built item as database-sourced, so the MediaStore-only branches in
        // getLargeUrl, getMediumUri and deleteFromStorage are skipped.
        media.sourceType = 2;
        return media;
    }

	public Media() {
    }

    /**
     * Decides by chargeAccountId alone, not by serviceType, so a JS3-branch row whose
     * charge_account_id is 0 counts as non-JS3.
     */
    public boolean isJs3() {
        return chargeAccountId > 0;
    }

    public boolean isDatabox(){
        return "com.databox".equals(serviceType);
    }
	
	/**
	 * Mirrors fromCursorWithPrefix but branches on manageId > 0 rather than on the presence of
	 * "mid". The JS3 branch always writes service_type "js3". state, hasLocalCopy, localSlot,
	 * sourceType and tag are not stored.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("_id", localId);
		values.put("server_id", serverId);
		if (manageId > 0) {
			values.put("mid", manageId);
			values.put("ex_service_id", exServiceId);
			values.put("service_type", serviceType);
			values.put("cloud_path", cloudPath);
		} else {
			values.put("jid", js3Id);
			values.put("charge_account_id", chargeAccountId);
			values.put("content_type", contentType);
			values.put("service_type", "js3");
		}
		values.put("local_path", localPath);
        values.put("downloaded_path", downloadedPath);
		values.put("file_type", fileType);
		values.put("file_name", fileName);
		values.put("production_date", productionDate);
		values.put("file_size", fileSize);
		values.put("device_id", deviceId);
		values.put("device_name", deviceName);
		values.put("metadata1", metadata1);
		values.put("metadata2", metadata2);
		values.put("metadata3", metadata3);
		values.put("metadata4", metadata4);
		values.put("metadata5", metadata5);
		values.put("metadata6", metadata6);
		values.put("metadata7", metadata7);
		values.put("metadata8", metadata8);
		values.put("metadata9", metadata9);
		values.put("metadata10", metadata10);
		values.put("v_sync_version", vSyncVersion);
		return values;
	}
	
	/**
	 * The read order must match writeToParcel field for field; tag is not carried.
	 */
	private Media(Parcel p) {
		localId = p.readLong();
		serverId = p.readLong();
		manageId = p.readLong();
		exServiceId = p.readLong();
		serviceType = p.readString();
		cloudPath = p.readString();
		js3Id = p.readLong();
		chargeAccountId = p.readLong();
		contentType = p.readString();
		localPath = p.readString();
        downloadedPath = p.readString();
		fileType = p.readInt();
		fileName = p.readString();
		productionDate = p.readLong();
		fileSize = p.readLong();
		deviceId = p.readString();
		deviceName = p.readString();
		metadata1 = p.readString();
		metadata2 = p.readString();
		metadata3 = p.readString();
		metadata4 = p.readString();
		metadata5 = p.readString();
		metadata6 = p.readString();
		metadata7 = p.readString();
		metadata8 = p.readString();
		metadata9 = p.readString();
		metadata10 = p.readString();
		vSyncVersion = p.readLong();
		state = p.readInt();
        // The boolean travels as int 1 or 0.
        hasLocalCopy = p.readInt() == 1;
        localSlot = p.readInt();
        sourceType = p.readInt();
	}
	
	public static final Creator<Media> CREATOR = new Creator<Media>() {

		@Override
		public Media createFromParcel(Parcel source) {
			return new Media(source);
		}

		@Override
		public Media[] newArray(int size) {
			return new Media[size];
		}
		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(localId);
		dest.writeLong(serverId);
		dest.writeLong(manageId);
		dest.writeLong(exServiceId);
		dest.writeString(serviceType);
		dest.writeString(cloudPath);
		dest.writeLong(js3Id);
		dest.writeLong(chargeAccountId);
		dest.writeString(contentType);
		dest.writeString(localPath);
        dest.writeString(downloadedPath);
		dest.writeInt(fileType);
		dest.writeString(fileName);
		dest.writeLong(productionDate);
		dest.writeLong(fileSize);
		dest.writeString(deviceId);
		dest.writeString(deviceName);
		dest.writeString(metadata1);
		dest.writeString(metadata2);
		dest.writeString(metadata3);
		dest.writeString(metadata4);
		dest.writeString(metadata5);
		dest.writeString(metadata6);
		dest.writeString(metadata7);
		dest.writeString(metadata8);
		dest.writeString(metadata9);
		dest.writeString(metadata10);
		dest.writeLong(vSyncVersion);
		dest.writeInt(state);
        dest.writeInt(hasLocalCopy ? 1 : 0);
        dest.writeInt(localSlot);
        dest.writeInt(sourceType);
	}

	public boolean setFavorite(Context context, boolean favorite) {
		// Passes category 2 for JS3 items and 1 otherwise, together with serverId.
		return JsbvClient.updateFavorite(context, isJs3() ? 2 : 1, serverId, favorite);
	}
	
	/**
	 * Sets thumb_downloaded to 1 or 0 on every row with the given server_id, in the JS3 table or
	 * the managed table.
	 */
	public static void updateThumbDownloaded(Context context, boolean isJs3, long serverId, boolean thumbDownloaded) {
		ContentValues cv = new ContentValues();
		cv.put("thumb_downloaded", thumbDownloaded ? 1: 0);
		Uri uri = null;
		if (isJs3) {
			uri = JSBVRecognitionProvider.mediasJs3Uri;
		} else {
			uri = JSBVRecognitionProvider.mediasManageUri;
		}
		context.getContentResolver().update(uri, cv, "server_id=?", 
				new String[] {Long.toString(serverId)});
	}

	public boolean isFavorite(Context context) {
		Uri uri = null;
		String column = null;
		// Both tables are matched against serverId, in file_js3_id or file_manage_id depending on
		// isJs3().
		if (isJs3()) {
			uri = JSBVRecognitionProvider.favJs3Uri;
			column = "file_js3_id";
		} else {
			uri = JSBVRecognitionProvider.favManageUri;
			column = "file_manage_id";
		}
		
		Cursor c = context.getContentResolver().query(uri, 
				new String[] { "favorite_flag" },
				column + "=?", new String[] { String.valueOf(serverId) }, null);
		// A null cursor or no matching row means not a favourite; only a favorite_flag of exactly
		// 1 counts.
		if (c == null) {
			return false;
		}
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		int flag = c.getInt(0);
		c.close();
		return flag == 1;
	}
	
	public boolean delete(Context context) {
		// With withLocal false, a database item is deleted from its cloud and then locally.
		return deleteFromStorage(context, false);
	}
	
	/**
	 * Has three exclusive paths. A MediaStore item (sourceType 1) is deleted by localId. When
	 * withLocal is true, the MediaStore row whose DATA equals localPath is deleted. Otherwise the
	 * cloud copy is deleted, and the method then calls itself with withLocal true to remove the
	 * local file.
	 */
	public boolean deleteFromStorage(Context context, boolean withLocal) {
		ContentResolver cr = context.getContentResolver();
		if (sourceType == 1) {
			//ローカルファイルのみ削除
			String mime = AppUtils.getMimeType(fileName);
			if (TextUtils.isEmpty(mime)) {
				return false;
			}
			Uri uri;
			if (mime.startsWith("image")) {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			uri = ContentUris.withAppendedId(uri, localId);
			int result = cr.delete(uri, null, null);
			return result > 0;
		}
		
		//ローカルファイルから削除
		if (withLocal) {
			String mime = AppUtils.getMimeType(fileName);
			if (TextUtils.isEmpty(mime)) {
				return false;
			}
			Uri uri;
			if (mime.startsWith("image")) {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			String column = MediaStore.MediaColumns.DATA;
			
			// Only the first row whose DATA path equals localPath is used; its column 0, from the
			// full projection, is taken as the id appended to the collection URI.
			Cursor c = cr.query(uri, null, column + "=?", new String[] {localPath}, null);
			if (c == null) {
				return false;
			}
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}
			long id = c.getLong(0);
			c.close();
			uri = ContentUris.withAppendedId(uri, id);
			int result = cr.delete(uri, null, null);
			return result > 0;
		}
		
		if (!isJs3()) {
			// The same JSON of file fields is sent, as part of the URI, to both delete queries
			// that follow.
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", manageId);
				jobj.put("exServiceId", exServiceId);
				jobj.put("fileType", fileType);
				jobj.put("localPath", localPath);
				jobj.put("fileName", fileName);
				jobj.put("productionDate", productionDate);
				jobj.put("fileSize", fileSize);
				jobj.put("cloudPath", cloudPath);
				jobj.put("metaData3", metadata3);
			} catch (JSONException e) {
				return false;
			}
			
			// 他社クラウドから削除
			Cursor c = cr.query(BackupViewerUris.OtherCompaniesCloudUris.OtherCompaniesCloudDeleteUris
					.buildUri(jobj.toString()), null, null, null, null);
			if (c == null) {
				return false;
			}
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}
			// A result of 0 means success; any other value stops here, before the server delete is
			// attempted.
			int result = c.getInt(c.getColumnIndex("result"));
			c.close();
			if (result != 0) {
				return false;
			}
			
			// 自社サーバから削除
			c = cr.query(BackupViewerUris.CloudManagementServerUris.MediaDeleteUris
					.buildUri(jobj.toString()), null, null, null, null);
			if (c == null) {
				return false;
			}
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}
			int result2 = c.getInt(c.getColumnIndex("result"));
			c.close();
			
			// ローカルからも削除
			deleteFromStorage(context, true);
			return result2 == 0;
		} else {
			// JS3クラウドから削除（ローカルからも削除される）
			Cursor c = cr.query(BackupViewerUris.JsBackupCloudUris.JsBackupCloudDeleteUris.buildUri(js3Id), 
					null, null, null, null);
			if (c == null) {
				return false;
			}
			if (!c.moveToFirst()) {
				c.close();
				return false;
			}
			int result = c.getInt(c.getColumnIndex("result"));
			c.close();
			
			// ローカルからも削除
			deleteFromStorage(context, true);
			return result == 0;
		}
	}
	
	/**
	 * Splits localPath at its last '/', so "/sdcard/DCIM/a.jpg" gives local_path "/sdcard/DCIM"
	 * and file_name "a.jpg". The fileName field is not used. localPath must be non-null and
	 * contain a '/', because otherwise substring(0, -1) throws. Numbers are stored as their
	 * decimal strings.
	 */
	public Map<String, String> toDetailMap(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		String filePath = localPath.substring(0, localPath.lastIndexOf("/"));
		String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);

        map.put("device_name", deviceName);
		map.put("local_path", filePath);
		map.put("file_name", fileName);
		map.put("file_size", String.valueOf(fileSize));
		map.put("production_date", String.valueOf(productionDate));

		if (!TextUtils.isEmpty(serviceType)) {
			// An unrecognised serviceType puts a null value under "service_type".
			map.put("service_type", getServiceName(context, serviceType));
		}
		return map;
	}

	private String getServiceName(Context context, String serviceType) {
		// Maps the known service keys to localised display names, with "js3" covering items read
		// through the JS3 branch; any other key returns null.
		if (serviceType.equals("com.dropbox")) {
			return context.getString(StringRes.storage_name_dropbox);
		} else if (serviceType.equals("com.google.drive")) {
			return context.getString(StringRes.storage_name_googledrive);
		} else if (serviceType.equals("com.sugarsync")) {
			return context.getString(StringRes.storage_name_sugarsync);
		} else if (serviceType.equals("com.databox")) {
			return context.getString(StringRes.storage_name_datasavebox);
		} else if (serviceType.equals("js3")) {
			return context.getString(StringRes.storage_name_js3);
		} else {
			return null;
		}
	}

    /**
     * 表示用のラージサムネイル情報を返す。
     * タイプによって表示に使うデータを出し分ける。
     * @return URLまたは画像パス。ファイルの場合は file:// は付かない。
     */
    public String getLargeUrl(Context context) {
        // Only local items with fileType 8 (image) or 32 (video) resolve to a MediaStore file
        // path; any other local fileType falls through to a remote URL built from ids.
        if (this.sourceType == 1) {
            if (this.fileType == 8) {
                return getImagePath(context);
            } else if (this.fileType == 32) {
                return getVideoPath(context);
            }
        }

        if (isJs3()) {
            // For example, chargeAccountId 5 and serverId 42 give ".../js3/5/42_l.jpeg"; managed
            // items use exServiceId in place of the account id.
            return "https://thumbs.example/js3/" + chargeAccountId + "/" + serverId + "_l.jpeg";
        } else {
            return "https://thumbs.example/manage/" + exServiceId + "/" + serverId + "_l.jpeg";
        }
    }

    /**
     * 表示用のミディアムサムネイル情報を返す。
     * タイプによって表示に使うデータを出し分ける。
     * @return URIまたは画像パス。
     */
	public Uri getMediumUri(Context context) {
        //ローカルの場合はローカルファイル
        if (this.sourceType == 1) {
            if (this.fileType == 8) {
                return getImageThumbnailUri(context);
            } else if (this.fileType == 32) {
                return getVideoThumbnailUri(context);
            }
        }

		// A downloaded thumbnail takes precedence over the cloud URL. Its file path is built from
		// account name "js3" or "manage", the matching account id, serverId and localSlot.
		if (this.hasLocalCopy) {
			// サムネが保存されているので、それを表示
			String accountName = isJs3() ? "js3" : "manage";
			long accountId = isJs3() ? chargeAccountId : exServiceId;
			return Uri.fromFile(new File(
					PeopleDao.buildFacePath(context, accountName, accountId, this.serverId, this.localSlot)
			));
		}

        //クラウドの場合はクラウド
		if (this.isJs3()) {
			return Uri.parse("https://thumbs.example/js3").buildUpon()
					.appendPath(Long.toString(chargeAccountId))
					.appendPath(this.serverId + "_m.jpeg")
					.build();
		} else {
			return Uri.parse("https://thumbs.example/manage").buildUpon()
					.appendPath(Long.toString(this.exServiceId))
					.appendPath(this.serverId + "_m.jpeg")
					.build();
		}
	}

    /**
     * ローカル画像のパスを返す。
     * @param context
     * @return ローカルファイルパス
     */
    private String getImagePath(Context context) {
        // Looks up the image's MediaStore row by localId and returns its DATA column, or null when
        // the cursor is null or empty.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localId);
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, null, null, null, null);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
        c.close();
        return path;
    }

    /**
     * ローカルサムネイル画像のURIを返す。
     * @param context
     * @return ローカルファイルのURI
     */
    private Uri getImageThumbnailUri(Context context) {
        ContentResolver cr = context.getContentResolver();
        // When no mini thumbnail row exists yet, getThumbnail is called only to make MediaStore
        // create one, and its Bitmap is discarded. The query is then retried once.
        Cursor c = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, localId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (c == null || !c.moveToFirst()) {
            // close() is wrapped because c may be null here; the resulting exception is swallowed.
            try {
                c.close();
            }catch(Exception e){}

            MediaStore.Images.Thumbnails.getThumbnail(cr, localId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            c = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, localId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        // Still no thumbnail after the retry, or a null DATA value, yields null rather than an
        // exception.
        if (c == null || !c.moveToFirst()) {
            try {
                c.close();
            }catch(Exception e){}

            return null;
        }
        String path = c.getString(c.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
        c.close();
        if (path == null) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * ローカルビデオファイルのパスを返す。
     * @param context
     * @return ローカルビデオファイルのパス
     */
    private String getVideoPath(Context context) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localId);
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, null, null, null, null);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        String path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
        c.close();
        return path;
    }

    /**
     * ローカルのビデオサムネイルURIを返す。
     * @param context {@link Context}
     * @return ローカルビデオサムネイルのURI
     */
	private Uri getVideoThumbnailUri(Context context) {
		// Selects the mini-kind thumbnail row belonging to this video's localId.
		String where = MediaStore.Video.Thumbnails.VIDEO_ID + "=? AND "
				+ MediaStore.Video.Thumbnails.KIND + "=?";
		String[] args = new String[] {String.valueOf(localId), String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)};

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, where, args, null);
        if (c == null || !c.moveToFirst()) {
            try {
                c.close();
            }catch(Exception e){}

            // Same pattern as for images: request generation, discard the result, then query once
            // more.
            MediaStore.Video.Thumbnails.getThumbnail(cr, localId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            c = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, where, args, null);
        }
        if (c == null || !c.moveToFirst()) {
            try {
                c.close();
            }catch(Exception e){}

            return null;
        }
        String path = c.getString(c.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
        c.close();
        if (path == null) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }
}
