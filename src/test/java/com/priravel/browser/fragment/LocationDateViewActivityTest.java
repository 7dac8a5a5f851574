/*
 * Builds three photos tagged to one cluster, two in May a day apart and one in June, and starts a
 * stub server. It then opens LocationDateViewActivity on a ClusterAlbumSet made for that cluster.
 * The tests check that the list groups photos by date, newest first, and that a same-time
 * duplicate does not shift later entries. They also check that a cluster without photos hides the
 * loading image, that a tapped photo opens the slide show over every photo, and that two selected
 * photos are shared in one send.
 */
package com.priravel.browser.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priravel.browser.R;
import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.Path;
import com.priravel.browser.playback.SlideShowActivity;
import com.priravel.browser.widget.LocationDateAdapter;
import com.priravel.browser.widget.PhotoViewHolder2;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LocationDateViewActivityTest {
    // 2020-05-15 and 2020-06-15, noon UTC
    private static final long MAY = 1589544000000L;
    private static final long JUNE = 1592222400000L;

    private CableBayAppImpl app;
    private Cluster cluster;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so the loads the activity starts have
        // finished by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        // These paths are static fields, so an object set on one in an earlier test would still be
        // attached here; clearing them makes each test build its sets afresh.
        for (Path p : new Path[] {ClusterAlbumSet.timeAlbumPath, ClusterAlbumSet.allPath,
                ClusterAlbumSet.locationAlbumPath, ClusterAlbumSet.pickupAlbumPath,
                ClusterAlbumSet.peopleAlbumPath}) {
            p.setObject(null);
        }
        app = (CableBayAppImpl) RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        // Client code reads the server address from this system property; tearDown clears it
        // again.
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        ContentResolver resolver = app.getContentResolver();
        // Photos 101 and 102 fall on consecutive days in May and 103 in June; the three tag calls
        // below tie all of them to cluster 11.
        JsbvTestData.media(resolver, true, 101, MAY);
        JsbvTestData.media(resolver, true, 102, MAY + JsbvTestData.DAY);
        JsbvTestData.media(resolver, true, 103, JUNE);
        cluster = JsbvTestData.cluster(resolver, true, 11, 1, null, 0);
        JsbvTestData.tag(resolver, true, 11, 101);
        JsbvTestData.tag(resolver, true, 11, 102);
        JsbvTestData.tag(resolver, true, 11, 103);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    /** Opens the cluster's set, made the way the slide show's tag bar makes it. */
    private LocationDateViewActivity open() {
        return open(cluster);
    }

    private LocationDateViewActivity open(Cluster cluster) {
        // The child name is the SHA-1 hex of the cluster name joined with its local id, so each
        // cluster gets its own path under the location root.
        Path path = ClusterAlbumSet.locationAlbumPath.getChild(MediaItem.sha1Hex(cluster.getClusterName() + cluster.localId));
        // The set is made and given the cluster before the activity starts, because the intent
        // carries only the path.
        new ClusterAlbumSet(path, app, 5, ClusterAlbumSet.locationAlbumPath).setPayload(cluster);
        LocationDateViewActivity activity = Robolectric.buildActivity(LocationDateViewActivity.class,
                new Intent().putExtra("media-set-path", path)
                        .putExtra("media-root-path", ClusterAlbumSet.locationAlbumPath)).setup().get();
        // Runs the work the activity posted while loading, such as handing the loaded groups to
        // the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // RecyclerView binds view holders only after it has a size; without this layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return activity;
    }

    /**
     * Callers must pass the position of a photo; a header position would fail the cast or return
     * null.
     */
    private static PhotoViewHolder2 photo(LocationDateViewActivity activity, int position) {
        return (PhotoViewHolder2) ((RecyclerView) activity.findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aClustersPhotosAreShownByDateAndOneOpensInTheSlideShow() {
        LocationDateViewActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        LocationDateAdapter adapter = (LocationDateAdapter) list.getAdapter();
        // header, June with one photo, May with two
        assertEquals(6, adapter.getItemCount());
        assertTrue(adapter.getItem(1).isHeader());
        assertEquals(1, adapter.getItem(1).source.getCount());
        assertEquals(2, adapter.getItem(3).source.getCount());

        // Position 4 is the first May photo.
        photo(activity, 4).thumbView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideShowActivity.class.getName(), opened.getComponent().getClassName());

        SlideShowActivity show = Robolectric.buildActivity(SlideShowActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = show.findViewById(R.id.pager);
        // The slide show pages through all three of the cluster's photos, not only the two in the
        // tapped May group.
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void aSkippedDuplicateLeavesTheNextGroupAtItsOwnPosition() {
        // a second June photo taken at the same time counts as a duplicate of the first
        JsbvTestData.media(app.getContentResolver(), true, 104, JUNE);
        JsbvTestData.tag(app.getContentResolver(), true, 11, 104);
        LocationDateAdapter adapter = (LocationDateAdapter) ((RecyclerView) open()
                .findViewById(R.id.recyclerView)).getAdapter();
        // header, June with one photo kept, May with two
        assertEquals(6, adapter.getItemCount());
        assertTrue(adapter.getItem(3).isHeader());
        // The May header at index 3 and its last photo at index 5 both report position 3, so the
        // skipped June duplicate takes no slot.
        assertEquals(3, adapter.getItem(3).position);
        assertEquals(3, adapter.getItem(5).position);
    }

    @Test
    public void aClusterWithoutPhotosEndsTheLoadingPage() {
        // Cluster 12 has no tags, so its set holds no photos.
        Cluster empty = JsbvTestData.cluster(app.getContentResolver(), true, 12, 1, null, 0);
        LocationDateViewActivity activity = open(empty);
        assertEquals(View.GONE, activity.findViewById(R.id.gif_image).getVisibility());
    }

    @Test
    public void selectedPhotosAreSharedTogether() throws Exception {
        LocationDateViewActivity activity = open();
        // A long click must be consumed, as it starts selection; the plain click that follows then
        // adds the second May photo to it.
        assertTrue(photo(activity, 4).thumbView.performLongClick());
        photo(activity, 5).thumbView.performClick();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = null;
        // The share is prepared off the main thread, so this polls up to 500 times 10 ms apart,
        // about five seconds, idling the looper each round until an activity start appears.
        for (int i = 0; i < 500 && (chooser = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The started activity is a chooser; the real send intent is inside it under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // One stream URI for each of the two selected photos.
        assertEquals(2, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
