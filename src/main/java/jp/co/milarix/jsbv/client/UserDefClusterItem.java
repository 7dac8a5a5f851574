/*
 * Pairs a UserDefCluster with a selection flag so the two can pass through a Parcel together.
 */
package jp.co.milarix.jsbv.client;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDefClusterItem implements Parcelable {

	public UserDefCluster cluster;
	public boolean selected;

	// /////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(cluster, flags);
		// The flag is stored as a byte, 1 for true and 0 for false; reading treats any nonzero
		// byte as true.
		dest.writeByte((byte) (selected ? 1 : 0));
	}

	protected UserDefClusterItem(Parcel in) {
		// The cluster is read with UserDefCluster's class loader, and a null cluster that was
		// written out comes back as null.
		cluster = in.readParcelable(UserDefCluster.class.getClassLoader());
		selected = in.readByte() != 0;
	}

	public UserDefClusterItem() {
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<UserDefClusterItem> CREATOR = new Parcelable.Creator<UserDefClusterItem>() {
		@Override
		public UserDefClusterItem createFromParcel(Parcel in) {
			return new UserDefClusterItem(in);
		}

		@Override
		public UserDefClusterItem[] newArray(int size) {
			return new UserDefClusterItem[size];
		}
	};
}
