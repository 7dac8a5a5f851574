/*
 * Describes a user-defined cluster that is built from a name and type, wrapped around a Cluster,
 * or read from a database row, and that can be passed through a Parcel. Only some fields make the
 * parcel trip: label and position are neither written nor read, so they come back null.
 */
package jp.co.milarix.jsbv.client;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class UserDefCluster implements Parcelable {

	public String label;

	public Long localId;

	public Long serverId;

	public String name;

	public Cluster cluster;

	public String kana;

	public Integer prefCode = 0;

	public Integer preset;

	public Long vSyncVersion;

	public Integer position;

	public int clusterType;

	/**
	 * localId starts as -1L, prefCode keeps its default of 0, and the other boxed fields stay
	 * null.
	 */
	public UserDefCluster(String name, int clusterType) {
		localId = -1L;
		this.name = name;
		this.clusterType = clusterType;
	}

	/**
	 * A null cluster leaves every field at its default: localId, name and cluster are null,
	 * prefCode is 0 and clusterType is 0.
	 */
	public UserDefCluster(Cluster cluster) {
		if (cluster != null) {
			this.cluster = cluster;
			localId = -1L;
			name = this.cluster.getClusterName();
		}
	}

	/**
	 * Reads the row at the cursor's current position. label, cluster and position are not read;
	 * clusterType is the row's type.
	 */
	public static UserDefCluster fromCursor(Cursor c) {
		// The name argument is null only until the row's name is read below.
		UserDefCluster uc = new UserDefCluster(null, 0);
		uc.localId = c.getLong(c
				.getColumnIndex("_id"));
		uc.serverId = c
				.getLong(c
						.getColumnIndex("server_id"));
		uc.name = c.getString(c
				.getColumnIndex("name"));
		uc.kana = c.getString(c
				.getColumnIndex("kana"));
		uc.preset = c.getInt(c
				.getColumnIndex("preset"));
		uc.vSyncVersion = c
				.getLong(c
						.getColumnIndex("v_sync_version"));
		uc.prefCode = c
				.getInt(c
						.getColumnIndex("pref_code"));
		uc.clusterType = c.getInt(c.getColumnIndex("type"));

		return uc;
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
		// Boxed fields use writeValue so that a null survives the trip; prefCode and clusterType
		// are written as plain ints.
		dest.writeValue(localId);
		dest.writeValue(serverId);
		dest.writeString(name);
		dest.writeString(kana);
		dest.writeValue(preset);
		dest.writeValue(vSyncVersion);
		dest.writeParcelable(cluster, flags);
		dest.writeInt(prefCode);
		dest.writeInt(clusterType);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; moving a field on one side shifts every
	 * later read.
	 */
	protected UserDefCluster(Parcel in) {
		localId = (Long) in.readValue(null);
		serverId = (Long) in.readValue(null);
		name = in.readString();
		kana = in.readString();
		preset = (Integer) in.readValue(null);
		vSyncVersion = (Long) in.readValue(null);
		cluster = in.readParcelable(Cluster.class.getClassLoader());
		prefCode = in.readInt();
		clusterType = in.readInt();
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<UserDefCluster> CREATOR = new Parcelable.Creator<UserDefCluster>() {
		@Override
		public UserDefCluster createFromParcel(Parcel in) {
			return new UserDefCluster(in);
		}

		@Override
		public UserDefCluster[] newArray(int size) {
			return new UserDefCluster[size];
		}
	};
}
