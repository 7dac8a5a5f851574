/*
 * Holds one GPS fix: a long time value, latitude, longitude, accuracy, altitude, rotation, place
 * name, status, photo count, source type and file name. It also holds extra record fields such as
 * id, yyyymmdd and hhmmss integers, a time zone id, a provider and a date string. Only the first
 * eleven values travel through writeToParcel and the private Parcel constructor. An instance
 * passed as a Parcelable therefore arrives with the other fields at their Java defaults, 0 or
 * null. Plain instances are filled through the public constructor and the setters.
 */
package jp.co.milarix.jsbv.geo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GpsTagInfo implements Parcelable{
	private long timeMillis;
	private double latitude;
	private double longitude;
	private double accuracy;
	private String placeName;
	private int status;
	private int photoCount;
	
	/**
	 * Must read the eleven values in exactly the order writeToParcel writes them: long, double,
	 * double, double, String, int, int, int, double, int, String.
	 */
	private GpsTagInfo(Parcel source) {
		timeMillis = source.readLong();
		latitude = source.readDouble();
		longitude = source.readDouble();
		accuracy = source.readDouble();
		placeName = source.readString();
		status = source.readInt();
		photoCount = source.readInt();
		sourceType = source.readInt();
		altitude = source.readDouble();
		rotation = source.readInt();
		fileName = source.readString();
	}
	
	public GpsTagInfo() {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes eleven values in the order the Parcel constructor reads them, so a new field must
		// be appended at the same position in both. For example, writing altitude before
		// sourceType here alone would leave the reader out of step for every later value.
		dest.writeLong(timeMillis);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(accuracy);
		dest.writeString(placeName);
		dest.writeInt(status);
		dest.writeInt(photoCount);
		dest.writeInt(sourceType);
		dest.writeDouble(altitude);
		dest.writeInt(rotation);
		dest.writeString(fileName);
	}
	
	/**
	 * Android looks this up by the name CREATOR. newArray lets the framework allocate typed arrays
	 * when it reads lists of these objects.
	 */
	public static final Parcelable.Creator<GpsTagInfo> CREATOR = new Creator<GpsTagInfo>() {
		@Override
		public GpsTagInfo createFromParcel(Parcel source) {
			return new GpsTagInfo(source);
		}

		@Override
		public GpsTagInfo[] newArray(int size) {
			return new GpsTagInfo[size];
		}
	};

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		// Prints only latitude and longitude, so log output shows no time, accuracy or other
		// field.
		return "GpsTagInfo [lat=" + latitude + ", lon="
				+ longitude + "]";
	}

	/**
	 * These four fields are declared below the methods, yet they are still part of the
	 * eleven-value Parcel layout.
	 */
	private int sourceType;
	private double altitude;
	private int rotation;
	private String fileName;

	// gps_tag の列 (Parcelには含めない)
	private long id;
	/**
	 * Unlike the date string, yyyymmdd and hhmmss are held as plain ints, and no format is checked
	 * when they are set.
	 */
	private int yyyymmdd;
	private String timeZoneId;
	private int hhmmss;
	private int skipFlag;
	private int sendLocation;
	private String provider;
	private String date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getYyyymmdd() {
		return yyyymmdd;
	}

	public void setYyyymmdd(int yyyymmdd) {
		this.yyyymmdd = yyyymmdd;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public int getHhmmss() {
		return hhmmss;
	}

	public void setHhmmss(int hhmmss) {
		this.hhmmss = hhmmss;
	}

	public void setSkipFlag(int skipFlag) {
		this.skipFlag = skipFlag;
	}

	public void setSendLocation(int sendLocation) {
		this.sendLocation = sendLocation;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	/** ISO-8601 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
