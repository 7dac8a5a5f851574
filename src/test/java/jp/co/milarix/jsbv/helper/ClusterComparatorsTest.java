/*
 * Checks the order that four comparators give by sorting small lists of clusters or medias and
 * comparing the result as a string of names. The cluster helper builds a Cluster with only name,
 * rank, mode and country code set. The order helper copies its arguments into a mutable list,
 * sorts it with the given comparator and renders the names with List.toString. Robolectric
 * supplies the Application that the pickup and place comparators take. The database is reset
 * before each test, so every run starts from the same state.
 */
package jp.co.milarix.jsbv.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClusterComparatorsTest {

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
	}

	/**
	 * Only these four fields are set, so whatever the comparators read must come from them; all
	 * other Cluster fields keep their defaults.
	 */
	private static Cluster cluster(String name, int rank, int mode, String countryCode) {
		Cluster c = new Cluster();
		c.clusterName = name;
		c.rank = rank;
		c.mode = mode;
		c.countryCode = countryCode;
		return c;
	}

	/**
	 * A raw Comparator lets one helper take comparators typed for Cluster or its supertypes, at
	 * the cost of an unchecked call, which is suppressed here.
	 */
	@SuppressWarnings("unchecked")
	private static String order(Comparator comparator, Cluster... clusters) {
		// Copying into an ArrayList sorts a list of our own rather than a view backed by the
		// varargs array.
		List<Cluster> list = new ArrayList<>(Arrays.asList(clusters));
		Collections.sort(list, comparator);
		List<String> names = new ArrayList<>();
		for (Cluster c : list) {
			names.add(c.clusterName);
		}
		// List.toString yields the "[a, b]" form the assertions expect, for example names Family
		// then 家族 become "[Family, 家族]".
		return names.toString();
	}

	@Test
	public void clustersSortInDisplayOrder() {
		Application app = RuntimeEnvironment.getApplication();
		// favourites, then family, then pets, then by rank
		assertEquals("[Favorites, Family, Pet, Sea, Park]", order(new PickupClusterComparator(app),
				cluster("Park", 1, 1, null), cluster("Pet", 1, 1, null), cluster("Sea", 5, 1, null),
				cluster("Family", 0, 2, null), cluster("Favorites", 0, 3, null)));
		// two family clusters go by rank
		assertEquals("[Family, 家族]", order(new PickupClusterComparator(app),
				cluster("Family", 4, 1, null), cluster("家族", 1, 1, null)));
		// home first, then prefectures by number, then other Japanese places, then abroad
		assertEquals("[自宅, 北海道札幌市, 東京都, 東京都渋谷区, 軽井沢, France]", order(
				new PlaceClusterComparator(app, "jp"),
				cluster("France", 0, 1, "fr"), cluster("東京都渋谷区", 0, 1, "jp"), cluster("軽井沢", 0, 1, "jp"),
				cluster("東京都", 0, 1, "jp"), cluster("自宅", 0, 1, "jp"), cluster("北海道札幌市", 0, 1, "jp")));
		// unnamed face groups (#000...) last, each side by rank
		assertEquals("[Ann, Bob, #0002, #0001]", order(new ClusterColorComparator(),
				cluster("#0001", 1, 1, null), cluster("Bob", 2, 1, null), cluster("#0002", 5, 1, null),
				cluster("Ann", 3, 1, null)));

		// The two medias differ only in production date, 1 and 2, so the descending comparator has
		// to place the later one (2) first.
		Media older = new Media();
		older.productionDate = 1;
		Media newer = new Media();
		newer.productionDate = 2;
		List<Media> medias = new ArrayList<>(Arrays.asList(older, newer));
		Collections.sort(medias, new MediaDescendingComparator());
		assertEquals(newer, medias.get(0));
	}
}
