/*
 * Starts SlideShowActivity on a two-photo cluster set at the second photo, with a stub server and
 * the account flag on. A listener on the app's preferences records the type of each operation as
 * it is added and as it finishes or fails. One test favours and deletes the shown photo and checks
 * the queued types and that both operations end. The other taps the photo and checks that the
 * action bar and tag bar hide.
 */
package com.priravel.browser.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.priravel.browser.R;
import com.priravel.browser.TestWait;
import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.DataItem;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.OperationManager;
import com.priravel.browser.data.Path;
import com.priravel.browser.settings.BrowserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SlideShowActivityTest {
    private static final long MAY = 1589544000000L;

    private CableBayAppImpl app;
    private SlideShowActivity activity;
    private ReplacementServer server;
    /**
     * Types in the order onOperationAdded reports them.
     */
    private final List<Integer> added = new ArrayList<Integer>();
    /**
     * Filled by both onOperationFailed and onOperationFinished, so it counts every operation that
     * ended either way.
     */
    private final List<Integer> ended = new ArrayList<Integer>();
    private final OperationManager.OperationListener listener = new OperationManager.OperationListener() {
        @Override
        public void onOperationAdded(OperationManager.Operation op) {
            added.add(op.getType());
        }

        @Override
        public void onOperationFailed(OperationManager.Operation op, int result) {
            ended.add(op.getType());
        }

        @Override
        public void onOperationFinished(OperationManager.Operation op, DataItem item) {
            ended.add(op.getType());
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        app = (CableBayAppImpl) RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        BrowserSettings.setJsbvAccount(app, true);
        JsbvTestData.media(app.getContentResolver(), false, 201, MAY);
        JsbvTestData.media(app.getContentResolver(), false, 202, MAY + JsbvTestData.DAY);
        Cluster cluster = JsbvTestData.cluster(app.getContentResolver(), false, 21, 1, null, 0);
        JsbvTestData.tag(app.getContentResolver(), false, 21, 201);
        JsbvTestData.tag(app.getContentResolver(), false, 21, 202);
        // The path name is the SHA-1 hex of the cluster name joined with "slide".
        Path path = ClusterAlbumSet.locationAlbumPath.getChild(MediaItem.sha1Hex(cluster.getClusterName() + "slide"));
        new ClusterAlbumSet(path, app, 5, ClusterAlbumSet.locationAlbumPath).setPayload(cluster);

        activity = Robolectric.buildActivity(SlideShowActivity.class, new Intent()
                .putExtra("media-subroot-path", path).putExtra("index-hint", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Registered after setup and idling, so only operations the tests start are recorded.
        app.getPreferences().addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Removed before the server stops, so nothing more is recorded after the test.
        app.getPreferences().removeListener(listener);
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    @Test
    public void favouriteAndDeleteReachTheOperationQueue() throws Exception {
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_favor);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 30: favourite, 20: delete
        assertEquals(30, (int) added.get(0));
        assertEquals(20, (int) added.get(1));
        // both run on the loader's threads: they end before the server stops
        TestWait.until(() -> ended.size() == 2);
    }

    @Test
    public void aTapOnThePhotoHidesTheBars() {
        // The page is found by its tag rather than by child index.
        View page = ((ViewPager) activity.findViewById(R.id.pager)).findViewWithTag("slideshowitem:1");
        View image = page.findViewById(R.id.image);
        // Gives the image a 480 by 800 size, so the touch at 240, 400 lands in its centre.
        image.layout(0, 0, 480, 800);
        long t = 1000;
        // Down and up at the same point 50 ms apart make a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 400, 0));
        // Advances the main looper one second, so work the tap posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, page.findViewById(R.id.tagLayout).getVisibility());
    }
}
