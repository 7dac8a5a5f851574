/*
 * A Parcelable record of a tile position with a zoom level, a date string and a yyyymmdd integer,
 * moved through a Parcel in field order. The public constructor plus setters covers tileX, tileY
 * and date. zoomLevel and yyyymmdd get values only when the object is rebuilt from a Parcel.
 */
package jp.co.milarix.jsbv.geo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LivingAreaInfo implements Parcelable{
	private int tileX;
	private int tileY;
	private int zoomLevel;
	private String date;
	private int yyyymmdd;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes three ints, a string, then one more int. The Parcel constructor mirrors this
		// order, so the date string sits between zoomLevel and yyyymmdd on both sides.
		dest.writeInt(tileX);
		dest.writeInt(tileY);
		dest.writeInt(zoomLevel);
		dest.writeString(date);
		dest.writeInt(yyyymmdd);
	}
	
	public static final Parcelable.Creator<LivingAreaInfo> CREATOR = new Creator<LivingAreaInfo>() {
		@Override
		public LivingAreaInfo createFromParcel(Parcel source) {
			return new LivingAreaInfo(source);
		}
		
		@Override
		public LivingAreaInfo[] newArray(int size) {
			return new LivingAreaInfo[size];
		}
	};
	
	private LivingAreaInfo(Parcel source) {
		this.tileX = source.readInt();
		this.tileY = source.readInt();
		this.zoomLevel = source.readInt();
		this.date = source.readString();
		this.yyyymmdd = source.readInt();
	}
	
	public LivingAreaInfo() {
		
	}

	public int getTileX() {
		return tileX;
	}

	public void setTileX(int tileX) {
		this.tileX = tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public void setTileY(int tileY) {
		this.tileY = tileY;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "LivingAreaInfo [tileX=" + tileX + ", tileY=" + tileY
				+ ", zomm_level=" + zoomLevel + ", date=" + date
				+ ", yyyymmdd=" + yyyymmdd + "]";
	}
}
