/*
 * Resolves an image file for a MediaItem or a PhotoListModel.Photo and decodes it to a bitmap. For
 * size type 7 on a MediaItem, prepare uses the linked item's file or the cached large image.
 * Otherwise it uses the linked item's Uri path, a downloaded thumbnail file for http Uris, or the
 * Uri's local path. Missing or undersized cache files are downloaded into place over
 * HttpURLConnection. getBitmap then decodes the chosen file at MediaItem.thumbnailSize. prepare
 * must run before getBitmap; url, timestamp and cacheHolder come from ImageCacheRequest.
 */
package com.priravel.browser.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.download.DownloadUtils;
import com.priravel.browser.photobook.PhotoListModel;
import com.priravel.browser.util.ImageLoader;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.helper.AppUtils;

public class ThumbnailLoader2 extends ImageCacheRequest {
    /**
     * Set by prepare to an existing file or to null; getBitmap reads it.
     */
    private String bitmapPath = null;
    /**
     * Either a MediaItem or a PhotoListModel.Photo. The static helpers throw
     * UnsupportedOperationException for anything else.
     */
    private final Object source;

    /**
     * Package-private entry used by MediaItem.createBitmapLoader. thumbnailSize is evaluated as a
     * super argument, so an unsupported targetSize throws before construction completes.
     */
    ThumbnailLoader2(AppComponents appHolder, MediaItem mediaItem, int targetSize) {
        super(appHolder, targetSize, MediaItem.thumbnailSize(targetSize));
        source = mediaItem;
    }

    public ThumbnailLoader2(AppComponents appHolder, PhotoListModel.Photo photo, int targetSize) {
        super(appHolder, targetSize, MediaItem.thumbnailSize(targetSize));
        source = photo;
    }

    /**
     * Type 7 resolves the large-image cache for a MediaItem; every other case resolves the local or thumbnail
     * file. Only an existing file sets url and timestamp. Otherwise bitmapPath stays null and
     * getBitmap returns null.
     */
    @Override
    public void prepare(ImageLoader.ExecutionContext ec, int type) {
        final String path;
        if (type == 7 && source instanceof MediaItem) {
            path = resolveCachedPath(ec);
        } else {
            path = resolveLocalPath(ec);
        }
        // This existence check also covers paths returned unchecked, such as a linked item's
        // original path or a non-http URL.
        if (path != null && new File(path).exists()) {
            bitmapPath = path;
            url = bitmapPath;
            // timestamp is the file's last-modified time, so a rewritten cache file gets a new
            // value.
            timestamp = new File(bitmapPath).lastModified();
        } else {
            bitmapPath = null;
        }
    }

    @Nullable
    private String resolveCachedPath(ImageLoader.ExecutionContext ec) {
        final String path;
        MediaItem linkedItem = ((MediaItem) source).getLinkedItem();
        if (linkedItem != null) {
            return linkedItem.getOriginalPath();
        }
        String url = ((MediaItem) source).getMedia().getLargeUrl(cacheHolder.getAppContext());
        if (url != null && url.startsWith("http")) {
            File file = MediaItem.cacheFileFor(((MediaItem) source).getMedia(), url, cacheHolder.getAppContext());
            // Files of 5000 bytes or less are treated as incomplete and fetched again.
            if (file.exists() && file.length() > 5000) {
                path = file.getAbsolutePath();
            } else {
                // mkdirs on the file's own path creates the parent folders, plus a directory at
                // the target name when nothing is there. The next step removes either that empty
                // directory or the undersized old file, so createNewFile can make a regular file.
                file.mkdirs();
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                    return null;
                }
                // showToast is true here, so a failed large-image download shows the
                // communication-check message.
                boolean success = downloadTo(ec, url, file, true);
                path = success ? file.getAbsolutePath() : null;
            }
            return path;
        } else {
            return url;
        }
    }

    @Nullable
    private String resolveLocalPath(ImageLoader.ExecutionContext ec) {
        String path;
        String remotePath = getRemotePath(source);
        if (remotePath != null)  {
            return remotePath;
        }
        Uri uri = getUriFor(source);
        if (uri != null && uri.getScheme().startsWith("http")) {
            {
                final File file = resolveFile(cacheHolder, source);
                if (file == null) {
                    path = null;
                } else {
                    if (file.exists() && file.length() > 5000) {
                        path = file.getAbsolutePath();
                    } else {
                        file.mkdirs();
                        if (file.exists()) {
                            file.delete();
                        }
                        try {
                            file.createNewFile();
                        } catch (Exception ex) {
                            return null;
                        }
                        // Thumbnail failures show no toast.
                        boolean success = downloadTo(ec, uri.toString(), file, false);
                        if (success) {
                            // The outcome is recorded through Media.updateThumbDownloaded for
                            // success and for failure alike.
                            markCached(cacheHolder.getAppContext(), source, true);
                            path = file.getAbsolutePath();
                        } else {
                            markCached(cacheHolder.getAppContext(), source, false);
                            path = null;
                        }
                    }
                }
            }
        } else {
            path = uri != null ? uri.getPath() : null;
        }
        return path;
    }

    @Nullable
    private static String getRemotePath(Object source) {
        if (source instanceof MediaItem) {
            MediaItem linked = ((MediaItem) source).getLinkedItem();
            if (linked != null) {
                Uri uri = linked.getUri();
                return uri != null ? uri.getPath() : null;
            }
            return null;
        } else if (source instanceof PhotoListModel.Photo) {
            return null;
        } else {
            throw new UnsupportedOperationException(String.valueOf(source));
        }
    }

    private static Uri getUriFor(Object source) {
        if (source instanceof MediaItem) {
            return ((MediaItem) source).getUri();
        } else if (source instanceof PhotoListModel.Photo) {
            return ((PhotoListModel.Photo) source).getRemoteUri();
        } else {
            throw new UnsupportedOperationException(String.valueOf(source));
        }
    }

    @Nullable
    private static File resolveFile(AppComponents appComponents, Object source) {
        String path;
        if (source instanceof MediaItem) {
            MediaItem item = (MediaItem) source;
            if (item.isDownloaded()) {
                path = AppUtils.buildThumbnailPathV2(appComponents.getAppContext(), item.getOriginalPath(), item.getSource(),
                    item.getMedia().serverId,
                    item.getMedia().fileName);
            } else {
                path = AppUtils.buildThumbnailPath(appComponents.getAppContext(), item.getOriginalPath(), item.getSource(),
                    item.getMedia().serverId,
                    item.getMedia().fileName);
            }
            if (path == null) {
                return null;
            } else {
                return new File(path);
            }
        } else if (source instanceof PhotoListModel.Photo) {
            PhotoListModel.Photo item = (PhotoListModel.Photo) source;
            if (item.storageType == 2) {
                path = AppUtils.buildThumbnailPathV2(appComponents.getAppContext(), item.localPath, item.deviceId,
                    item.serverId, item.fileName);
            } else {
                path = AppUtils.buildThumbnailPath(appComponents.getAppContext(), item.localPath, item.deviceId,
                    item.serverId, item.fileName);
            }
            if (path == null) {
                return null;
            } else {
                return new File(path);
            }
        } else {
            throw new UnsupportedOperationException(String.valueOf(source));
        }
    }

    /**
     * Passes the same V2 flag as resolveFile, together with the server id and the outcome.
     */
    private static void markCached(Context context, Object source, boolean success) {
        if (source instanceof MediaItem) {
            MediaItem item = (MediaItem) source;
            Media.updateThumbDownloaded(context, item.isDownloaded(),
                item.getMedia().serverId, success);
        } else if (source instanceof PhotoListModel.Photo) {
            PhotoListModel.Photo item = (PhotoListModel.Photo) source;
            Media.updateThumbDownloaded(context, item.storageType == 2,
                item.serverId, success);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the result of DownloadUtils.downloadToFile when the transfer runs. Any Throwable
     * from connecting, opening the stream or copying deletes the target file and returns false.
     */
    private boolean downloadTo(ImageLoader.ExecutionContext ec, String url, File file, final boolean showToast) {
        HttpURLConnection conn = null;
        try {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(jp.co.milarix.jsbv.client.ServerUrl.resolve(url))).openConnection();
                conn = httpURLConnection;
                int connectionTimeout = 30 * 1000; // 30 seconds
                conn.setConnectTimeout(connectionTimeout);
                conn.setReadTimeout(connectionTimeout);
                conn.setUseCaches(true);
                conn.connect();
                boolean download = DownloadUtils.downloadToFile(ec, null, conn.getInputStream(), file);
                return download;
            } finally {
                // disconnect runs in finally, so the connection is released whether the copy
                // returns or throws.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Throwable th) {
            if (showToast) {
                // Posted to the main looper so the toast can be shown from whichever thread ran
                // the download.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cacheHolder.getAppContext(),
                            R.string.message_check_communication_env,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
            file.delete();
            ThrowableExtension.printStackTrace(th);
        }
        return false;
    }

    @Override
    public Bitmap getBitmap(ImageLoader.ExecutionContext ec, int sizeType) {
        if (bitmapPath == null) {
            return null;
        }
        File file = new File(bitmapPath);
        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int targetSize = MediaItem.thumbnailSize(sizeType);

        Bitmap bitmap = ImageDecoder.decodeFile(ec, bitmapPath, opts, targetSize);
        // Only size type 2 is retried, and the retry blocks the calling thread for one second.
        if (bitmap == null && (sizeType == 2)) {
            // retry once after a short wait
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            bitmap = ImageDecoder.decodeFile(ec, bitmapPath, opts, targetSize);
        }
        return bitmap;
    }
}
