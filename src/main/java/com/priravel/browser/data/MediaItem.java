/*
 * Wraps a Media record as a displayable, deletable item. Construction copies media fields into the
 * FileItem fields. getFilePath, getUri and getContentUri resolve storage lazily: they prefer a
 * linked item's local file and otherwise map remote large-image URLs to a hashed file in the app
 * cache through cacheFileFor. Bitmaps load through ThumbnailLoader2, and thumbnails through
 * MediaDownloadReceiver, which starts a download service. An optional linked item redirects type,
 * order, paths and deletion to another MediaItem.
 */
package com.priravel.browser.data;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.ImageUtils;
import com.priravel.browser.util.MediaWrapper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.service.MediaDownloadService;

@SuppressLint("DefaultLocale")
public class MediaItem extends FileItem {

    /**
     * Supplies the application Context for the database, service, toast and FileProvider calls
     * below.
     */
    protected final AppComponents appHolder;

    /**
     * Must be set before copyMediaFields runs in the constructor; a null Media makes that call
     * throw NullPointerException.
     */
    protected Media media = null;
    private boolean cancelled = false;
    private boolean favorite = false;
    /**
     * Memo for getFilePath. Only a non-null result is kept, so an unresolved path is retried on
     * each call.
     */
    private String cachedPath = null;
    /**
     * Memo for getUri. As with cachedPath, a null result is fetched again on the next call.
     */
    private Uri cachedUri = null;
    /**
     * Another item whose local file and metadata stand in for this one. It is set through
     * setLinkedItem and consulted by getFilePath, getType, getOrder, getContentUri and deleteItem.
     */
    private MediaItem linkedItem = null;

    public static final Path THUMBNAIL_SIZE_PATH = Path.fromString("/m/image/item");
    public static final Path jImageItemPath = Path.fromString("/j/image/item");
    public static final Path timeItemPath = Path.fromString("/jscluster/time/item");
    public static final Path locationAlbumPath = Path.fromString("/jscluster/location/album/*/*");
    public static final Path locationAlbumDetailPath = Path.fromString("/jscluster/location/album/*/*/*");
    public static final Path pickupAlbumPath = Path.fromString("/jscluster/pickup/album/*/*");
    public static final Path pickupAlbumDetailPath = Path.fromString("/jscluster/pickup/album/*/*/*");

    public MediaItem(Path path, AppComponents appHolder, Media item) {
        super(path, nextSequence());
        this.appHolder = appHolder;
        this.media = item;
        // Calls an overridable method from the constructor, so a subclass override runs before
        // that subclass's own field initializers.
        copyMediaFields();
    }

/**
 * Any type outside 1 to 7 throws RuntimeException. ThumbnailLoader2 calls this in both
 * constructors and in getBitmap, so an unsupported size type fails as soon as the loader is built.
 * Example: type 4 yields 1280.
 */
public static int thumbnailSize(int type) {

    switch (type) {
        case 1:
        case 6:
            return 300;
        case 2:
            return 96;
        case 3:
            return 180;
        case 4:
            return 1280;
        case 5:
            return 720;
        case 7:
            return 1440;
        default:
            throw new RuntimeException("should only request thumb/microthumb from cache");
    }

}

    /**
     * Returns the SHA-1 digest as lowercase hex, two characters per byte and 40 in total. Text is
     * encoded with the platform default charset. If the algorithm is missing, it falls back to a
     * name built from hashCode.
     */
    public static String sha1Hex(final String text) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(text.getBytes());
            byte[] messageDigest = sha1.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String tmp = Integer.toHexString(0xFF & messageDigest[i]);
                // Integer.toHexString drops the leading zero, so a byte 0x0a becomes "a" and is
                // padded to "0a".
                if (tmp.length() < 2) hexString.append(0);
                hexString.append(tmp);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
            return "default_" + text.hashCode();
        }
    }

    /**
     * Maps a media and URL to a .jpg in the cache directory's pictureormovie/display folder, named
     * by the SHA-1 of the device id plus the URL. An empty or null device id becomes "default".
     * The same pair always yields the same file, which is how getFilePath, both delete methods and
     * ThumbnailLoader2 find one cached image.
     */
    public static File cacheFileFor(Media media, String url, Context context) {
        String deviceId = media.deviceId;
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "default";
        }
        String sha1Hex = sha1Hex(deviceId + url) + ".jpg";
        File pictureStorage = new File(context.getCacheDir(), "pictureormovie/display/" + sha1Hex);
        return pictureStorage;
    }

    /**
     * Runs once at construction. latitude and longitude are not set here and keep their default of
     * 0 unless assigned directly.
     */
    protected void copyMediaFields() {
        this.durationMs = this.media.localId;
        this.albumName = this.media.contentType;
        this.filePath = this.media.localPath;
        this.takenTime = this.media.productionDate;
        this.sizeBytes = this.media.fileSize;
    }

    /**
     * Resolution order: source type 1 uses the media's own local path, then a linked item's local
     * path, then the cache file for an http large URL. When none applies, the result is null and
     * nothing is memoized.
     */
    public String getFilePath() {
        if (this.cachedPath == null) {
            if (this.media.sourceType == 1) {
                this.cachedPath = this.media.localPath;
            } else if (this.linkedItem != null) {
                this.cachedPath = this.linkedItem.media.localPath;
            } else {
                String largeUrl = this.media.getLargeUrl(appHolder.getAppContext());
                // Only URLs starting with http map to a cache file; any other or null URL leaves
                // the path unresolved.
                if(largeUrl != null && largeUrl.startsWith("http")) {
                    this.cachedPath = cacheFileFor(this.media, largeUrl, appHolder.getAppContext()).getAbsolutePath();
                }
            }
        }
        return this.cachedPath;
    }

    /**
     * Refuses deletion when PeopleDao reports a face group for this media, showing a toast and
     * returning false. Otherwise it deletes the media. Only on success does it remove the cached
     * large image for source type 2 and then delete the linked item. The linked item's result does
     * not affect the return value.
     */
    public boolean deleteItem() {
        MediaWrapper.checkThread();
        boolean isHeadPortrait = PeopleDao.hasFaceGroupForMedia(appHolder.getAppContext(), this.media);
        if (isHeadPortrait) {
            // The toast is posted to the main looper so it can be shown when this runs on another
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appHolder.getAppContext(), R.string.people_cannot_delete_head_media, Toast.LENGTH_LONG).show());
            return false;
        } else {
            boolean isDbox = this.media.sourceType == 2;
            boolean result = this.media.delete(appHolder.getAppContext());
            if (result && isDbox) {
                // Recomputes the same cache file that cacheFileFor gave getFilePath, so the
                // locally cached copy is removed.
                String largeUrl = this.media.getLargeUrl(appHolder.getAppContext());
                String filePath = cacheFileFor(this.media, largeUrl, appHolder.getAppContext()).getAbsolutePath();
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            if (result && this.linkedItem != null) {
                this.linkedItem.deleteItem();
            }
            return result;
        }
    }

    /**
     * Deletes from storage with the flag set to true. It skips the face-group check and leaves any
     * linked item alone, but removes the cached large image the same way as deleteItem.
     */
    public boolean deleteForcefully() {
        MediaWrapper.checkThread();
        boolean isDbox = this.media.sourceType == 2;
        boolean result = this.media.deleteFromStorage(appHolder.getAppContext(), true);
        if (result && isDbox) {
            String largeUrl = this.media.getLargeUrl(appHolder.getAppContext());
            String filePath = cacheFileFor(this.media, largeUrl, appHolder.getAppContext()).getAbsolutePath();
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return result;
    }

    public Map<String, String> getExtraInfo() {
        return this.media.toDetailMap(appHolder.getAppContext());
    }

    public int getMediaType() {
        return this.media.sourceType;
    }

    /**
     * Source-type-2 items with a linked item report the linked item's media type instead of their
     * own.
     */
    public int getType() {
        if (media.sourceType == 2 && this.linkedItem != null) {
            return this.linkedItem.getMediaType();
        }
        else {
            return this.media.sourceType;
        }
    }

    public Uri getUri() {
        if (this.cachedUri == null) {
            this.cachedUri = this.media.getMediumUri(appHolder.getAppContext());
        }
        return this.cachedUri;
    }

    /**
     * Returns the linked item's order when linked, else media.tag. LocalVideoItem overrides this
     * with 0.
     */
    public Integer getOrder() {
        if (this.linkedItem != null) {
            return this.linkedItem.getOrder();
        } else {
            return this.media.tag;
        }
    }

    /**
     * Tries the linked item's local file first. Otherwise only kind 2 shares the media's local
     * path, storing it in filePath as well; this applies to this class but not to LocalVideoItem,
     * whose kind is 4. Returns null when neither branch yields a path.
     */
    @Override
    public Uri getContentUri() {
        if (this.linkedItem != null) {
            String linkedPath = this.linkedItem.media.localPath;
            if (linkedPath != null) {
                if (24 <= Build.VERSION.SDK_INT) {
                    return FileProvider.getUriForFile(appHolder.getAppContext(), "com.priravel.fileproviderforjs.fileprovider", new File(linkedPath));
                } else {
                    return Uri.fromFile(new File(linkedPath));
                }
            }
        }
        if (getKind() == 2) {
            this.filePath = this.media.localPath;
            if (this.filePath != null) {
                if (24 <= Build.VERSION.SDK_INT) {
                    return FileProvider.getUriForFile(appHolder.getAppContext(), "com.priravel.fileproviderforjs.fileprovider", new File(this.filePath));
                } else {
                    return Uri.fromFile(new File(this.filePath));
                }
            }
        }

        return null;
    }

    @Override
    public boolean loadFavorite() {
        // Reads the flag from the media and keeps a copy in favorite.
        this.favorite = this.media.isFavorite(appHolder.getAppContext());
        return this.favorite;
    }

    @Override
    public boolean setFavorite(boolean isFavorite) {
        // The short circuit means media.setFavorite is called only for source type 2. For other
        // types, or when the media update fails, this returns false and leaves the kept flag
        // unchanged.
        if (this.media.sourceType == 2 && this.media.setFavorite(appHolder.getAppContext(), isFavorite)) {
            this.favorite = isFavorite;
            return true;
        }
        return false;
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public int getFlags() {
        // albumName holds the media's content type (see copyMediaFields), so the base flag set
        // depends on whether that type is a convertible image. Bit 0x10 is added when the
        // coordinates pass isValidLocation.
        int flags = ImageUtils.isConvertibleImage(this.albumName)
                ? 1647
                : 1583;
        if (MediaWrapper.isValidLocation(this.latitude, this.longitude)) {
            flags |= 0x10;
        }
        return flags;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public ImageLoader.ExecutionCallback<Bitmap> createBitmapLoader(int targetSize) {
        // targetSize must be a type accepted by thumbnailSize, or the loader's constructor throws.
        return new ThumbnailLoader2(appHolder, this, targetSize);
    }

    @Override
    public ImageLoader.ExecutionCallback<Bitmap> createThumbnailLoader(int targetSize) {
        // Refreshes filePath from the media before handing off. The receiver is built from path,
        // media and app components only.
        this.filePath = this.media.localPath;
        return new MediaDownloadReceiver(this.path, this.media, appHolder, 4, true);
    }

    public void setLinkedItem(MediaItem linkedItem) {
        this.linkedItem = linkedItem;
    }

    public String getOriginalPath() {
       return this.media.localPath;
    }

    public String getSource() {
        return this.media.deviceId;
    }

    public String getTitle() {
        return this.media.downloadedPath;
    }

    public boolean isDownloaded() {
        return this.media.isJs3();
    }

    public Media getMedia() {
        return this.media;
    }

    /**
     * Fills the loader callback by starting a background download instead of decoding anything.
     * execute hands off to fetchBitmap, and the receiver unregisters itself when the download-done
     * broadcast arrives.
     */
    public static class MediaDownloadReceiver extends BroadcastReceiver implements ImageLoader.ExecutionCallback {

        Media media;
        private Path path = null;
        private AppComponents appHolder;

        public MediaDownloadReceiver(Path path, Media media, AppComponents cacheHolder,
                                             final int mediaType,
                                             boolean listener) {
            this.media = media;
            appHolder = cacheHolder;
            this.path = path;
        }



        @Override
        public Object execute(ImageLoader.ExecutionContext ec) {
            return this.fetchBitmap(ec);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are not read; any matching done broadcast ends the
            // registration.
            appHolder.getAppContext().unregisterReceiver(this);
        }

        /**
         * path.getObject() must be a MediaItem here. Only sourceType 2 media without a linked item
         * start a download, and each call registers the receiver until the done broadcast. Every
         * path returns null.
         */
        public Bitmap fetchBitmap(ImageLoader.ExecutionContext ec) {

            if (media.sourceType == 2) {
                // The cast assumes the path's object is a MediaItem. With a linked item, this
                // returns before any registration or download request.
                MediaItem mediaItem = ((MediaItem) path.getObject());
                if (mediaItem.getLinkedItem() != null) {
                    return null;
                }

                try {
                    ArrayList<Media> mediaList = new ArrayList<>();
                    Media tmp = media;
                    mediaList.add(tmp);
                    Intent intent = new Intent();
                    intent.setClass(appHolder.getAppContext(), MediaDownloadService.class);
                    // The service receives a one-element list holding this media.
                    intent.putExtra("extra.download.medialist", mediaList);
                    // Adds image size 1 only when the stored preference is enabled; otherwise the
                    // extra is absent.
                    if (jp.co.milarix.jsbv.geo.provider.PreferenceAccessor.getBoolean(appHolder.getAppContext().getContentResolver(), "jscloudProvEnabled")) {
                        intent.putExtra("extra.image.size", 1);
                    }

                    // Registering before starting the service means a done broadcast sent right
                    // away is still caught.
                    appHolder.getAppContext().registerReceiver(this, new IntentFilter("jp.co.milarix.jsbackupviewer.media.download.done"));
                    ContextCompat.startForegroundService(appHolder.getAppContext(), intent);


                } catch (Exception e) {
                    // a failed download request is ignored
                }

            }
            return null;
        }
    }

        /**
         * Reports a thumbnail only for media whose isDatabox check passes.
         */
        public boolean hasThumbnail() {
        return this.media.isDatabox();
        }


         public MediaItem getLinkedItem() {
            return this.linkedItem;
         }
}
