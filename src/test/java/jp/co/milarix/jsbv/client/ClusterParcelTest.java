/*
 * Checks that a Cluster and a UserDefCluster survive being written to a Parcel and read back, as
 * they are when passed between components. A cluster keeps its name and its media list, and an
 * unset userHomeId stays null. A UserDefCluster built from a name alone comes back with a null
 * serverId.
 */
package jp.co.milarix.jsbv.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClusterParcelTest {

	private static <T> T roundTrip(android.os.Parcelable p, android.os.Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Rewinding to 0 is needed before reading; without it the creator would start at the end
		// of the written data.
		parcel.setDataPosition(0);
		T result = creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}

	@Test
	public void clustersCrossComponentsWithTheirMediaAndNullIds() {
		Cluster cluster = new Cluster();
		cluster.serverId = 11;
		cluster.clusterName = "Family";
		Media media = new Media();
		media.serverId = 101;
		cluster.setMediaList(Collections.singletonList(media));
		Cluster read = roundTrip(cluster, Cluster.CREATOR);
		assertEquals("Family", read.clusterName);
		assertEquals(101, read.getMediaList().get(0).serverId);
		assertNull(read.userHomeId);

		// a cluster picked by name has neither local nor server id yet
		UserDefCluster picked = roundTrip(new UserDefCluster("Park", 1), UserDefCluster.CREATOR);
		assertEquals("Park", picked.name);
		assertNull(picked.serverId);
	}
}
