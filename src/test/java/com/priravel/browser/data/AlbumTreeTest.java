/*
 * Builds DataManager's album trees from rows written straight into the recognition provider. The
 * data is three media over two months plus a pickup cluster, a location cluster and a face
 * cluster, each with the cache row a sync would write. The tests read the time, all, pickup,
 * location and people sets through their Paths, calling getLastModified on a set before reading
 * its items. They also check Path interning through a Parcel.
 */
package com.priravel.browser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Parcel;

import com.priravel.browser.app.CableBayAppImpl;

import java.util.HashSet;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumTreeTest {
    // 2020-05-15 and 2020-06-15, noon UTC
    private static final long MAY = 1589544000000L;
    private static final long JUNE = 1592222400000L;

    private CableBayAppImpl app;
    private ContentResolver resolver;

    /** Paths are interned for the process: drop the sets an earlier test's app bound to them. */
    static void forgetAlbums() {
        for (Path p : new Path[] {ClusterAlbumSet.timeAlbumPath, ClusterAlbumSet.allPath,
                ClusterAlbumSet.locationAlbumPath, ClusterAlbumSet.pickupAlbumPath,
                ClusterAlbumSet.peopleAlbumPath}) {
            p.setObject(null);
        }
    }

    @Before
    public void setUp() throws Exception {
        forgetAlbums();
        JsbvTestData.resetDatabase();
        app = (CableBayAppImpl) RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        JsbvTestData.media(resolver, true, 101, MAY);
        JsbvTestData.media(resolver, true, 102, MAY);
        // Two media fall in May and one in June. The time album is newest first, so June sits at
        // index 0 with 1 item and May at index 1 with 2.
        JsbvTestData.media(resolver, true, 103, JUNE);
        // a pickup tag on 103 and a place on 101, with the cache rows a sync writes for them
        cache(JsbvTestData.cluster(resolver, true, 11, 2, "Family", 1), "Family");
        JsbvTestData.tag(resolver, true, 11, 103);
        cache(JsbvTestData.cluster(resolver, true, 21, 1, null, 0), "Tokyo");
        JsbvTestData.tag(resolver, true, 21, 101);
        // The face cluster exists only as a cache row, with no cluster row or tag written for it,
        // yet the people set still lists it.
        Cluster face = new Cluster();
        face.serverId = 31;
        face.clusterType = 4;
        face.mode = 2;
        cache(face, "Mother");
    }

    /**
     * Copies the cluster's own columns and adds the cache-only ones: the display name,
     * cache_data_type taken from the cluster's mode, and an empty cache_same_cluster_id. Type 4
     * clusters go to the face cache table, and all others go to the JS3 cluster cache.
     */
    private void cache(Cluster c, String name) {
        ContentValues cv = c.toContentValues();
        cv.put("name", name);
        cv.put("cache_data_type", c.mode);
        cv.put("cache_same_cluster_id", "");
        resolver.insert(c.clusterType == 4 ? JSBVRecognitionProvider.FACE_CLUSTER_CACHE
                : JSBVRecognitionProvider.CLUSTER_CACHE_JS3, cv);
    }

    @After
    public void tearDown() throws Exception {
        JsbvTestData.resetDatabase();
    }

    @Test
    public void albumTreesAreBuiltFromProviderRows() {
        DataManager data = app.getDatabase();

        // time album: newest month first, one media set per month
        ItemSource time = data.getItemSource(ClusterAlbumSet.timeAlbumPath);
        time.getLastModified();
        assertEquals(2, time.getCapacity());
        assertEquals(1, time.getItemAt(0).getCount());
        assertEquals(2, time.getItemAt(1).getCount());
        // Paths are interned, so the same string resolves to the set already built rather than to
        // a new one.
        assertSame(time, data.getItemSource(Path.fromString("/jscluster/time/album")));

        // all: every media of the time album
        assertEquals(3, data.getItemSource(ClusterAlbumSet.allPath).getItems(0, -1).size());

        // pickup and location: one set per cluster, holding its media by month
        ItemSource pickup = data.getItemSource(ClusterAlbumSet.pickupAlbumPath);
        pickup.getLastModified();
        ItemSource family = pickup.getItemAt(0);
        assertEquals("Family", family.getTitle());
        family.getLastModified();
        // Media 103 is the only one tagged with cluster 11 (Family), and 101 the only one tagged
        // with cluster 21 (Tokyo), so each cluster's first month starts with that media.
        assertEquals(103, ((MediaItem) family.getItemAt(0).getItems(0, -1).get(0)).getMedia().serverId);
        ItemSource location = data.getItemSource(ClusterAlbumSet.locationAlbumPath);
        location.getLastModified();
        ItemSource tokyo = location.getItemAt(0);
        tokyo.getLastModified();
        assertEquals(101, ((MediaItem) tokyo.getItemAt(0).getItems(0, -1).get(0)).getMedia().serverId);

        // people: one set per face cluster
        ItemSource people = data.getItemSource(ClusterAlbumSet.peopleAlbumPath);
        people.getLastModified();
        assertEquals("Mother", people.getItemAt(0).getTitle());
    }

    @Test
    public void aBigMonthKeepsEveryMediaApartAndAClusterListGivesItsClustersItems() {
        // twelve media of 2019-01: index and row id once joined to equal child ids, (1, 14) and (11, 4)
        for (int i = 0; i < 12; i++) {
            // Each media is one DAY after the previous one from the same base time, so all twelve
            // share one month.
            JsbvTestData.media(resolver, true, 200 + i, 1546344000000L + i * JsbvTestData.DAY);
        }
        DataManager data = app.getDatabase();
        ItemSource time = data.getItemSource(ClusterAlbumSet.timeAlbumPath);
        time.getLastModified();
        HashSet<Long> ids = new HashSet<Long>();
        // Months run newest first, so index 2, after June and May, is the month of these twelve.
        for (BitmapItem item : time.getItemAt(2).getItems(0, -1)) {
            ids.add(((MediaItem) item).getMedia().serverId);
        }
        // Collecting the server ids into a set means that twelve distinct ids prove no two media
        // were merged into one item.
        assertEquals(12, ids.size());

        // the pickup list holds cluster sets, not months
        ItemSource pickup = data.getItemSource(ClusterAlbumSet.pickupAlbumPath);
        pickup.getLastModified();
        pickup.getItemAt(0).getLastModified();
        // The one sub item is the Family cluster, not a month set for its media.
        assertEquals(1, pickup.getSubItems().size());
    }

    @Test
    public void aMonthGivesOnlyTheCountAskedForOnceItsItemsAreBuilt() {
        ItemSource time = app.getDatabase().getItemSource(ClusterAlbumSet.timeAlbumPath);
        time.getLastModified();
        ItemSource may = time.getItemAt(1);
        assertEquals(2, may.getItems(0, -1).size());
        // May holds two media: a count of -1 returns both, while a count of 1 stops after the
        // first.
        assertEquals(1, may.getItems(0, 1).size());
    }

    @Test
    public void aPathComesBackFromAParcelAsTheSameInstance() {
        Path path = ClusterAlbumSet.timeAlbumPath.getChild(42);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(path, 0);
        parcel.setDataPosition(0);
        // The parcel is read back into the same interned Path, so assertSame holds, and the child
        // id 42 appears as the last path segment.
        assertSame(path, parcel.readParcelable(Path.class.getClassLoader()));
        assertEquals("/jscluster/time/album/42", path.toString());
        parcel.recycle();
    }
}
