/*
 * Loads thumbnails on a single background HandlerThread, so requests run one at a time in the
 * order they are posted. Each request tries the cache file, then the source file, and otherwise
 * downloads the key's URL into the cache file and decodes it. The callback runs on the loader
 * thread, not the main thread, and gets null for null files or a failed download.
 */
package com.priravel.browser.data;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.priravel.browser.photobook.PhotoListModel;
import com.priravel.browser.util.PhotoBookSelectionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoImageLoader {
    private Handler handler;

    public PhotoImageLoader() {
        // Each loader starts its own thread in the constructor, and all of its requests queue on
        // that thread's looper.
        HandlerThread thread = new HandlerThread("ThumbnailDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void loadThumbnail(final PhotoListModel.Photo.PhotoFiles files, ThumbnailCallback callback) {
        // The callback runs on the loader thread, so UI updates must be posted by the caller.
        handler.post(() -> {
            Bitmap result = null;
            if (files == null) {
                result = null;
            } else if (files.cacheFile.exists()) {
                result = PhotoBookSelectionHelper.decodeFile(files.cacheFile.getAbsolutePath());
            } else if (files.sourceFile.exists()) {
                result = PhotoBookSelectionHelper.decodeFile(files.sourceFile.getAbsolutePath());
            } else {
                result = downloadBitmap(files.key, files.cacheFile);
            }
            callback.onLoaded(result);
        });
    }

    /**
     * The key is turned into a full URL by ServerUrl.resolve, with 30-second connect and read
     * timeouts. Returns null if the parent directory can't be created or the cache file already
     * exists. On an IOException any partly written cache file is deleted, so a later request does
     * not find it as a cache hit.
     */
    private Bitmap downloadBitmap(String url, File cacheFile) {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL u = new URL(jp.co.milarix.jsbv.client.ServerUrl.resolve(url));
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setUseCaches(true);
            conn.connect();

            if (!cacheFile.getParentFile().isDirectory() &&
                    !cacheFile.getParentFile().mkdirs()) {
                return null;
            }

            // createNewFile returns false when the file already exists, for example if it was
            // created after the exists check in loadThumbnail; the method then returns null rather
            // than writing over it.
            if (!cacheFile.createNewFile()) {
                return null;
            }


            fos = new FileOutputStream(cacheFile);
            is = conn.getInputStream();

            byte[] buffer = new byte[4096];
            int written = 0;
            while ((written = is.read(buffer)) > 0) {
                fos.write(buffer, 0, written);
            }

            // Decodes the bytes just written, so this result matches what later cache hits will
            // load.
            return PhotoBookSelectionHelper.decodeFile(cacheFile.getAbsolutePath());
        } catch (IOException e) {
            if (cacheFile.exists() && !cacheFile.delete()) {
                Log.w("ThumbnailDownloader", "failed to delete file. ->" +
                        cacheFile.getAbsolutePath());
            }
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    public interface ThumbnailCallback {
        void onLoaded(Bitmap thumbnail);
    }
}
