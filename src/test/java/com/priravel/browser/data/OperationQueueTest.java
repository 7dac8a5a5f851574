/*
 * Runs each operation type through the app's operation queue against a ReplacementServer holding
 * images for media 4001 of account 2001: 10 download, 20 delete, 30 favourite and 40 share. The
 * listener records finished and failed events. run enqueues one operation and waits for a new
 * event, and firstItem reaches the media through the time album. Types 10 and 40 report finished
 * before their work ends, so those tests also wait for the handed-on load's log line.
 */
package com.priravel.browser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.priravel.browser.app.CableBayAppImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.jsbv.service.MediaDownloadService;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OperationQueueTest {
    private CableBayAppImpl app;
    private ReplacementServer server;
    private final List<String> events = new ArrayList<String>();
    private final OperationManager.OperationListener listener = new OperationManager.OperationListener() {
        @Override
        public void onOperationAdded(OperationManager.Operation op) {
        }

        @Override
        public void onOperationFailed(OperationManager.Operation op, int result) {
            events.add("failed " + op.getType());
        }

        @Override
        public void onOperationFinished(OperationManager.Operation op, DataItem item) {
            events.add("finished " + op.getType());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Paths are interned across tests, so the album sets bound by earlier tests are dropped
        // before this test builds its own.
        AlbumTreeTest.forgetAlbums();
        JsbvTestData.resetDatabase();
        app = (CableBayAppImpl) RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        BackupAppInstaller.install(app);
        // media 4001 of account 2001, whose images the server holds
        JsbvTestData.media(app.getContentResolver(), true, 4001, 1589544000000L);
        ContentValues cv = new ContentValues();
        cv.put("charge_account_id", 2001);
        cv.put("local_path", "/photos/4001.jpg");
        // A null selection updates every JS3 media row, which here is only 4001, giving it the
        // account and local path used for the server's images.
        app.getContentResolver().update(JSBVRecognitionProvider.MEDIAS_JS3, cv, null, null);
        app.getPreferences().addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    private MediaItem firstItem() {
        ItemSource time = app.getDatabase().getItemSource(ClusterAlbumSet.timeAlbumPath);
        time.getLastModified();
        // The first item of the newest month, which with one media inserted is always 4001.
        return (MediaItem) time.getItemAt(0).getItems(0, -1).get(0);
    }

    private void run(MediaItem item, int type) throws Exception {
        // Events are counted before enqueueing, so an event from an earlier operation cannot end
        // the wait.
        final int before = events.size();
        app.getPreferences().enqueue(item, type);
        ImageLoadTest.waitUntil(() -> events.size() > before);
    }

    /** The load that types 10 and 40 hand on ends with OperationResultLogger's line. */
    private static void waitForHandedOnLoad() throws Exception {
        ImageLoadTest.waitUntil(() -> {
            // Scans every log line of the tag, since the line sought may follow others.
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("JSOperationService")) {
                if (log.msg.startsWith("operation ")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void downloadAsksTheDownloadServiceForTheMedia() throws Exception {
        MediaItem item = firstItem();
        run(item, 10);
        assertEquals("finished 10", events.get(0));

        // the operation ends once the download job is handed on; the job asks for the download
        final Intent[] download = new Intent[1];
        ImageLoadTest.waitUntil(() -> {
            // Drains every started service, keeping the MediaDownloadService intent and skipping
            // the rest.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (MediaDownloadService.class.getName().equals(i.getComponent().getClassName())) {
                    download[0] = i;
                }
            }
            return download[0] != null;
        });
        assertNotNull(download[0]);
        ArrayList<Media> list = (ArrayList<Media>) download[0].getSerializableExtra("extra.download.medialist");
        assertEquals(4001, list.get(0).serverId);
        // The test waits here for the handed-on load's log line, so the load ends before tearDown
        // stops the server.
        waitForHandedOnLoad();
    }

    @Test
    public void theDownloadReceiverIsReleasedWhenTheDownloadIsDone() throws Exception {
        run(firstItem(), 10);
        waitForHandedOnLoad();
        Intent done = new Intent("jp.co.milarix.jsbackupviewer.media.download.done");
        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        // No receiver is left for the done action once the broadcast has been handled on the main
        // looper.
        assertTrue(shadowOf(app).getReceiversForIntent(done).isEmpty());
    }

    @Test
    public void deleteRemovesTheMediaFromItsMonth() throws Exception {
        MediaItem item = firstItem();
        // The month is taken before the delete, through the item's parent path, so its count can
        // be read afterwards.
        FolderMediaSet month = (FolderMediaSet) item.getPath().getParent().getObject();
        run(item, 20);
        assertEquals("finished 20", events.get(0));
        // Media 4001 was the month's only media, so the count falls from 1 to 0.
        assertEquals(0, month.getCount());
    }

    @Test
    public void theOperationServiceStopsWhenTheLastOperationFinishes() throws Exception {
        run(firstItem(), 20);
        final Intent[] stopped = new Intent[1];
        // getNextStoppedService yields the stop that follows the single delete, and the stopped
        // service must be OperationService.
        ImageLoadTest.waitUntil(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(OperationService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void favouriteIsSetOnTheServerAndStoredLocally() throws Exception {
        MediaItem item = firstItem();
        run(item, 30);
        assertEquals("finished 30", events.get(0));
        assertTrue(item.loadFavorite());
    }

    @Test
    public void shareFetchesTheLargeImageIntoTheCache() throws Exception {
        final MediaItem item = firstItem();
        run(item, 40);
        assertEquals("finished 40", events.get(0));
        // the operation ends once the load is handed on; the image then lands in the cache file
        final long size = new File("stubs/server-files/photo.jpeg").length();
        waitForHandedOnLoad();
        assertEquals(size, new File(item.getFilePath()).length());
    }
}
