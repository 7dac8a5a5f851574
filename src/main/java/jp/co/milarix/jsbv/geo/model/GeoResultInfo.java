/*
 * Carries one geographic lookup result as a Parcelable: a pair of tile indices, the country,
 * prefecture and city names, and a picture path. writeToParcel flattens the six fields in a fixed
 * order, and CREATOR rebuilds an instance through the private Parcel constructor, which reads them
 * back in that same order. The other way to build one is the no-argument constructor followed by
 * the setters.
 */
package jp.co.milarix.jsbv.geo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoResultInfo implements Parcelable{
	private int tileX;
	private int tileY;
	private String country;
	private String prefecture;
	private String city;
	private String picturePath;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tileX);
		dest.writeInt(tileY);
		dest.writeString(country);
		dest.writeString(prefecture);
		dest.writeString(city);
		dest.writeString(picturePath);
	}
	
	/**
	 * Android finds this unmarshaller by the exact field name CREATOR, so it must stay public,
	 * static and named as it is.
	 */
	public static final Parcelable.Creator<GeoResultInfo> CREATOR = new Creator<GeoResultInfo>() {
		@Override
		public GeoResultInfo createFromParcel(Parcel source) {
			return new GeoResultInfo(source);
		}
		
		@Override
		public GeoResultInfo[] newArray(int size) {
			return new GeoResultInfo[size];
		}
	};
	
	private GeoResultInfo(Parcel source) {
		this.tileX = source.readInt();
		this.tileY = source.readInt();
		this.country = source.readString();
		this.prefecture = source.readString();
		this.city = source.readString();
		this.picturePath = source.readString();
	}
	
	public GeoResultInfo() {
		
	}
	
	public void setTileX(int tileX) {
		this.tileX = tileX;
	}
	
	public void setTileY(int tileY) {
		this.tileY = tileY;
	}
	
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPrefecture() {
		return prefecture;
	}

	public void setPrefecture(String prefecture) {
		this.prefecture = prefecture;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
	
	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}

	@Override
	public String toString() {
		return "GeoResultInfo [tileX=" + tileX + ", tileY=" + tileY
				+ ", country=" + country + ", prefecture=" + prefecture
				+ ", city=" + city + ", picturePath=" + picturePath + "]";
	}
}
