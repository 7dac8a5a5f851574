/*
 * A Parcelable pair of tile indices, tileX and tileY. It is built either with the public
 * constructor and setters or by CREATOR from a Parcel.
 */
package jp.co.milarix.jsbv.geo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LivingAreaFixedInfo implements Parcelable{
	private int tileX;
	private int tileY;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// tileX is written before tileY, and the Parcel constructor reads them in that order. For
		// example, writing 3 then 5 restores tileX 3 and tileY 5, while swapping only one side
		// would restore 5 and 3.
		dest.writeInt(tileX);
		dest.writeInt(tileY);
	}
	
	public static final Parcelable.Creator<LivingAreaFixedInfo> CREATOR = new Creator<LivingAreaFixedInfo>() {
		@Override
		public LivingAreaFixedInfo createFromParcel(Parcel source) {
			return new LivingAreaFixedInfo(source);
		}
		
		@Override
		public LivingAreaFixedInfo[] newArray(int size) {
			return new LivingAreaFixedInfo[size];
		}
	};
	
	private LivingAreaFixedInfo(Parcel source) {
		this.tileX = source.readInt();
		this.tileY = source.readInt();
	}
	
	public LivingAreaFixedInfo() {
		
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

	@Override
	public String toString() {
		return "LivingAreaFixedInfo [tileX=" + tileX + ", tileY=" + tileY + "]";
	}
}
