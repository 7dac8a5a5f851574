/*
 * Immutable id with a latitude and longitude. It is read from and written to JSON under the keys
 * id, lat and lon, and passed through a Parcel in that same field order.
 */
package jp.co.milarix.jsbv.client;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreHomeResult implements Parcelable {
	public final long id;
	public final double lat;
	public final double lon;

	private PreHomeResult(long id, double lat, double lon) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Throws JSONException if any key is missing or cannot be converted. The text that toJson
	 * produces reads back through this method.
	 */
	public static PreHomeResult fromJson(JSONObject json) throws JSONException {
		return new PreHomeResult(json.getLong("id"), json.getDouble("lat"),
				json.getDouble("lon"));
	}

	/**
	 * Returns the JSON text rather than the JSONObject.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("lat", lat);
		json.put("lon", lon);
		return json.toString();
	}

	// /////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}

	/**
	 * Reads id, lat and lon in the order writeToParcel writes them.
	 */
	private PreHomeResult(Parcel in) {
		id = in.readLong();
		lat = in.readDouble();
		lon = in.readDouble();
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<PreHomeResult> CREATOR = new Parcelable.Creator<PreHomeResult>() {
		@Override
		public PreHomeResult createFromParcel(Parcel in) {
			return new PreHomeResult(in);
		}

		@Override
		public PreHomeResult[] newArray(int size) {
			return new PreHomeResult[size];
		}
	};
}
