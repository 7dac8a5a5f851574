/*
 * Converts a person between server JSON, whose Gson names map id to serverId, and a local database
 * row written through ContentValues and read back from a Cursor.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Person {
	public long localId;
	
	@SerializedName("id")
	public long serverId;
	
	@SerializedName("peopleName")
	public String peopleName;
	
	@SerializedName("vSyncVersion")
	public long vSyncVersion;
	
	/**
	 * localId is not put, so these values never set _id; only fromCursor reads that column back
	 * into localId.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
		values.put("server_id", serverId);
		values.put("people_name", peopleName);
		values.put("v_sync_version", vSyncVersion);
		
		return values;
	}
	
	/**
	 * The cursor must already be positioned on a row that has all four columns, since
	 * getColumnIndex returns -1 for a column it cannot find.
	 */
	public static Person fromCursor(Cursor cursor) {
		Person person = new Person();
		
		person.localId = cursor.getLong(
				cursor.getColumnIndex("_id"));
		person.serverId = cursor.getLong(
				cursor.getColumnIndex("server_id"));
		person.peopleName = cursor.getString(
				cursor.getColumnIndex("people_name"));
		person.vSyncVersion = cursor.getLong(
				cursor.getColumnIndex("v_sync_version"));
		return person;
	}
}
