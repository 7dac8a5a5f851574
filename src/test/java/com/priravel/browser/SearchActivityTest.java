/*
 * Robolectric tests of SearchActivity's photo search over cluster data inserted by JsbvTestData.
 * setUp resets the database, starts a ReplacementServer and runs AsyncTasks inline, then stores
 * two tags: Family on photos 101 and 102, one day apart, and Festival on photo 103. search types a
 * query, clicks, idles the main looper and returns the result adapter's item count, which counts
 * each month header as well as the photos.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.widget.PhotoGridAdapter;
import com.priravel.browser.widget.PhotoViewHolder;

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
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private ReplacementServer server;
    // 2020-05-15 and 2021-06-15, noon UTC
    private static final long MAY_2020 = 1589544000000L;
    private static final long JUNE_2021 = 1623758400000L;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        // searchAlbumPath is static; clearing it keeps a search path from an earlier test from
        // affecting this one.
        ClusterAlbumSet.searchAlbumPath.setObject(null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        JsbvTestData.cluster(resolver, false, 11, 2, "Family", 1);
        JsbvTestData.cluster(resolver, false, 12, 2, "Festival", 1);
        JsbvTestData.media(resolver, false, 101, MAY_2020);
        JsbvTestData.media(resolver, false, 102, MAY_2020 + JsbvTestData.DAY);
        JsbvTestData.media(resolver, false, 103, JUNE_2021);
        JsbvTestData.tag(resolver, false, 11, 101);
        JsbvTestData.tag(resolver, false, 11, 102);
        JsbvTestData.tag(resolver, false, 12, 103);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        // Resetting again after the test removes the rows it inserted before the next test class
        // runs.
        JsbvTestData.resetDatabase();
    }

    private static int search(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchBox)).setText(text);
        activity.findViewById(R.id.searchButton).performClick();
        // With AsyncTasks inline, idling the looper is enough for the search to fill the adapter
        // before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = activity.findViewById(R.id.searchResultView);
        return ((PhotoGridAdapter) results.getAdapter()).getItemCount();
    }

    @Test
    public void aWordAndADateWordFindTheirPhotos() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("STORAGE_TYPE", 1)).setup().get();
        // Lets the work queued while the activity starts finish before the first search.
        shadowOf(Looper.getMainLooper()).idle();
        // June 2021 with its one photo
        assertEquals(2, search(activity, "Festival"));
        // May 2020 with two photos
        assertEquals(3, search(activity, "2020年5月"));
    }

    @Test
    public void aSkippedDuplicateLeavesTheNextGroupAtItsOwnPosition() {
        // two June photos taken at the same time: the second counts as a duplicate
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Both photos share the same time, so only one of them is kept in the Family results.
        JsbvTestData.media(resolver, false, 104, JUNE_2021);
        JsbvTestData.media(resolver, false, 105, JUNE_2021);
        JsbvTestData.tag(resolver, false, 11, 104);
        JsbvTestData.tag(resolver, false, 11, 105);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("STORAGE_TYPE", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // June with one photo kept, May 2020 with two
        assertEquals(5, search(activity, "Family"));
        // Expected order: 0 the June header, 1 the kept June photo, 2 the May header, 3 and 4 the
        // May photos; dropping 105 must not shift the header a May photo points at.
        RecyclerView results = activity.findViewById(R.id.searchResultView);
        results.measure(0, 0);
        // Laying out creates the holders that findViewHolderForAdapterPosition returns.
        results.layout(0, 0, 480, 1600);
        // the first May photo belongs to the header at position 2
        assertEquals(2, ((PhotoViewHolder) results.findViewHolderForAdapterPosition(3)).listItem.position);
    }
}
