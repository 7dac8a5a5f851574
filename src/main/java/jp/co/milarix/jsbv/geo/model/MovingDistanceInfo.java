/*
 * A Parcelable per-day distance record: a record id, a yyyymmdd integer, the day's distance and
 * farthest distance as doubles, country and prefecture names, and a travelCheck integer. The seven
 * fields go through writeToParcel and the private Parcel constructor in one shared order. The
 * country and prefecture setters ignore null, so passing null keeps any names already set.
 */
package jp.co.milarix.jsbv.geo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MovingDistanceInfo implements Parcelable{
	private int recordId;
	private int yyyymmdd;
	private double dayDistance;
	private double farthestDistance;
	private String country;
	private String prefecture;
	private int travelCheck;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is int, int, double, double, string, string, int, and the Parcel constructor
		// must read exactly this sequence.
		dest.writeInt(recordId);
		dest.writeInt(yyyymmdd);
		dest.writeDouble(dayDistance);
		dest.writeDouble(farthestDistance);
		dest.writeString(country);
		dest.writeString(prefecture);
		dest.writeInt(travelCheck);
	}
	
	public static final Parcelable.Creator<MovingDistanceInfo> CREATOR = new Creator<MovingDistanceInfo>() {
		@Override
		public MovingDistanceInfo createFromParcel(Parcel source) {
			return new MovingDistanceInfo(source);
		}
		
		@Override
		public MovingDistanceInfo[] newArray(int size) {
			return new MovingDistanceInfo[size];
		}
	};
	
	/**
	 * Assigns country and prefecture directly rather than through their setters, so a null written
	 * to the Parcel comes back as null here.
	 */
	private MovingDistanceInfo(Parcel source) {
		this.recordId = source.readInt();
		this.yyyymmdd = source.readInt();
		this.dayDistance = source.readDouble();
		this.farthestDistance = source.readDouble();
		this.country = source.readString();
		this.prefecture = source.readString();
		this.travelCheck = source.readInt();
	}
	
	public MovingDistanceInfo() {
		
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public int getYyyymmdd() {
		return yyyymmdd;
	}

	public void setYyyymmdd(int yyyymmdd) {
		this.yyyymmdd = yyyymmdd;
	}

	public void setDayDistance(double dayDistance) {
		this.dayDistance = dayDistance;
	}

	public double getFarthestDistance() {
		return farthestDistance;
	}

	public void setFarthestDistance(double farthestDistance) {
		this.farthestDistance = farthestDistance;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		// a null value leaves the current one unchanged
		if(country==null) {
			return;
		}
		this.country = country;
	}

	public String getPrefecture() {
		return prefecture;
	}

	public void setPrefecture(String prefecture) {
		// Follows the same null rule as setCountry: null returns early, so once a prefecture is
		// set it can be replaced but never cleared through this setter.
		if(prefecture==null) {
			return;
		}
		this.prefecture = prefecture;
	}

	public void setTravelCheck(int travelCheck) {
		this.travelCheck = travelCheck;
	}

	@Override
	public String toString() {
		return "MovingDistanceInfo [id=" + recordId + ", yyyymmdd="
				+ yyyymmdd + ", day_distance=" + dayDistance
				+ ", farthest_distance=" + farthestDistance + ", country="
				+ country + ", prefecture=" + prefecture + ", travel_check="
				+ travelCheck + "]";
	}
}
