/*
 * Holds one detected face, identified by file and face number, and the person it is linked to, and
 * moves it between three forms: JSON through the Gson annotations, a database row through
 * toContentValues and fromCursor, and a Parcel. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. localId is read from "_id" but never written by
 * toContentValues, and extraData is carried by none of the three forms.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FaceGroupPeople implements Parcelable {
	public long localId;
	
	@SerializedName(value="id")
	public long serverId;
	
	/**
	 * Gson fills fileId from either the "fileManageId" or the "fileJs3Id" JSON key.
	 */
	@SerializedName(value="fileManageId", alternate="fileJs3Id")
	public long fileId;
	
	@SerializedName(value="storageType")
	public int storageType;
	
	@SerializedName(value="faceNumber")
	public int faceNumber;
	
	@SerializedName(value="userPeopleId")
	public long userPeopleId;
	
	@SerializedName(value="vSyncVersion")
	public long vSyncVersion;
	
	@SerializedName(value="displayFlag")
	public int displayFlag;
	
	/**
	 * Not parceled and not stored in ContentValues, so it is lost after any round trip through
	 * either form.
	 */
	public Person extraData;
	
	public FaceGroupPeople() {
	}
	
	/**
	 * The read order must match writeToParcel exactly, and it differs from declaration order:
	 * storageType comes before fileId, as it does in writeToParcel.
	 */
	protected FaceGroupPeople(Parcel p) {
		localId = p.readLong();
		serverId = p.readLong();
		storageType = p.readInt();
		fileId = p.readLong();
		faceNumber = p.readInt();
		userPeopleId = p.readLong();
		vSyncVersion = p.readLong();
		displayFlag = p.readInt();
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("server_id", serverId);
		values.put("storage_type", storageType);
		values.put("file_id", fileId);
		values.put("face_number", faceNumber);
		values.put("v_sync_version", vSyncVersion);
		values.put("display_flag", displayFlag);
		// A userPeopleId of 0 means no linked person, and it is stored as SQL NULL rather than 0.
		if (userPeopleId == 0) {
			values.putNull("user_people_id");
		} else {
			values.put("user_people_id", userPeopleId);
		}
		return values;
	}
	
	/**
	 * Every named column must be in the cursor's projection; localId comes from "_id", which
	 * toContentValues does not supply.
	 */
	public static FaceGroupPeople fromCursor(Cursor c) {
		FaceGroupPeople record = new FaceGroupPeople();
		record.localId = c.getLong(c.getColumnIndex("_id"));
		record.serverId = c.getLong(c.getColumnIndex("server_id"));
		record.fileId = c.getLong(c.getColumnIndex("file_id"));
		record.storageType = c.getInt(c.getColumnIndex("storage_type"));
		record.faceNumber = c.getInt(c.getColumnIndex("face_number"));
		record.userPeopleId = c.getLong(c.getColumnIndex("user_people_id"));
		record.vSyncVersion = c.getLong(c.getColumnIndex("v_sync_version"));
		record.displayFlag = c.getInt(c.getColumnIndex("display_flag"));
		return record;
	}
	
	public static final Creator<FaceGroupPeople> CREATOR = new Creator<FaceGroupPeople>() {

		@Override
		public FaceGroupPeople createFromParcel(Parcel source) {
			return new FaceGroupPeople(source);
		}

		@Override
		public FaceGroupPeople[] newArray(int size) {
			return new FaceGroupPeople[size];
		}
		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field added here must be read at the same position in the Parcel constructor.
		dest.writeLong(localId);
		dest.writeLong(serverId);
		dest.writeInt(storageType);
		dest.writeLong(fileId);
		dest.writeInt(faceNumber);
		dest.writeLong(userPeopleId);
		dest.writeLong(vSyncVersion);
		dest.writeInt(displayFlag);
	}
}
