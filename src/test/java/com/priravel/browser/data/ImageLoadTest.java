/*
 * Checks the thumbnail path of the app. A local thumbnail file is decoded, cropped square and
 * delivered through the loader's callback, then kept in memory and on disk. A media without a file
 * is fetched from a ReplacementServer and saved under the V2 thumbnail path. One test checks the
 * LRU order of DiskLruCache. waitUntil is reused by HomeStoreTest and OperationQueueTest.
 */
package com.priravel.browser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.priravel.browser.TestWait;
import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.util.DiskCacheFactory;
import com.priravel.browser.util.DiskLruCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest {
    private CableBayAppImpl app;

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
        app = (CableBayAppImpl) RuntimeEnvironment.getApplication();
    }

    /** A noisy JPEG, so the file is well above the size the loader takes for a broken one. */
    static void writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes every run write the same image bytes.
        Random r = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A random 24-bit colour per pixel defeats JPEG compression and keeps the file
                // large.
                image.setRGB(x, y, r.nextInt(0x1000000));
            }
        }
        ImageIO.write(image, "jpeg", file);
    }

    /**
     * Builds a JS3 media whose js3Id equals its serverId, with the file name and local path built
     * from that id; for example, 101 gives 101.jpg under /photos.
     */
    static Media js3Media(long serverId) {
        Media m = new Media();
        m.serverId = serverId;
        m.js3Id = serverId;
        m.chargeAccountId = 8;
        m.sourceType = 2;
        m.fileType = 8;
        m.fileName = serverId + ".jpg";
        m.localPath = "/photos/" + serverId + ".jpg";
        m.deviceId = "device1";
        return m;
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        TestWait.until(done);
    }

    @Test
    public void thumbnailIsLoadedFromItsFileAndCached() throws Exception {
        Media media = js3Media(101);
        File thumb = new File(AppUtils.buildThumbnailPath(app, media.localPath, media.deviceId,
                media.serverId, media.fileName));
        // The file is written at the same path that the loader computes from the media, so it is
        // found without a download.
        writeJpeg(thumb, 400, 300);
        MediaItem item = new MediaItem(Path.fromString("/test/thumb/101"), app, media);
        final Object[] delivered = new Object[3];

        ThumbnailLoader loader = app.getDataStore();
        // A miss returns null at once. The result comes later through the callback, with the key,
        // the bitmap and the index passed in, here 5.
        assertNull(loader.loadBitmap(item, (key, bitmap, index) -> {
            delivered[0] = key;
            delivered[1] = bitmap;
            delivered[2] = index;
        }, 5));
        waitUntil(() -> delivered[0] != null);

        assertSame(item, delivered[0]);
        assertEquals(5, delivered[2]);
        // cropped square, at most the 96 pixels of a small thumbnail
        Bitmap bitmap = (Bitmap) delivered[1];
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        assertTrue(bitmap.getWidth() <= 96);
        // kept in memory, and its bytes on disk
        assertSame(bitmap, loader.loadBitmap(item, null, 0));
        assertNotNull(app.getServiceList().get(thumb.getAbsolutePath(), 2, 0));
    }

    @Test
    public void aDiskCacheEntryThatIsReadIsKeptOverOlderOnes() throws Exception {
        DiskLruCache cache = DiskCacheFactory.createCache(app, "lru-test", 2, 1 << 20, 1);
        cache.insert(1, new byte[] {1});
        cache.insert(2, new byte[] {2});
        assertNotNull(cache.lookup(1));
        // After lookup(1), key 2 is the least recently used, so inserting 3 evicts 2 rather than
        // 1.
        cache.insert(3, new byte[] {3});
        assertNotNull(cache.lookup(1));
        assertNull(cache.lookup(2));
    }

    @Test
    public void thumbnailWithoutAFileIsDownloadedFromTheServer() throws Exception {
        ReplacementServer server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        try {
            Media media = js3Media(4001);
            // The account id 2001 and the server id 4001 form the path of the request checked
            // below.
            media.chargeAccountId = 2001;
            MediaItem item = new MediaItem(Path.fromString("/test/thumb/4001"), app, media);
            final Bitmap[] delivered = new Bitmap[1];
            assertNull(app.getDataStore().loadBitmap(item, (key, bitmap, index) -> delivered[0] = bitmap, 0));
            waitUntil(() -> delivered[0] != null);

            assertNotNull(delivered[0]);
            assertTrue(server.requests().contains("GET /thumbs.example/js3/2001/4001_m.jpeg"));
            // The downloaded thumbnail is stored under the V2 path, not the path the first test
            // writes to.
            assertTrue(new File(AppUtils.buildThumbnailPathV2(app, media.localPath, media.deviceId,
                    media.serverId, media.fileName)).exists());
        } finally {
            server.stop();
            System.clearProperty(ServerUrl.PROPERTY);
        }
    }
}
