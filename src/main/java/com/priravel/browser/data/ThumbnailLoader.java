package com.priravel.browser.data;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import com.priravel.browser.app.AppComponents;
import com.priravel.browser.photobook.PhotoListModel;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.LoadResult;
import com.priravel.browser.util.ResultListener;

/**
 * Loads thumbnails through the app's ImageLoader and keeps them in memory by path. loadBitmap
 * returns a kept bitmap at once, or null and delivers the loaded one later on the main thread,
 * together with the key and the index given. Requests whose index is in the visible range are
 * started first.
 */
public class ThumbnailLoader {
    private static final int MAX_RUNNING = 2;

    public interface BitmapLoadCallback {
        void onBitmapLoaded(Object key, Bitmap bitmap, int index);
    }

    private final AppComponents app;
    private final int type;
    private final Handler handler;
    private final LruCache<Path, Bitmap> cache;
    private final LinkedList<Request> pending = new LinkedList<Request>();
    private final HashMap<Path, Request> requests = new HashMap<Path, Request>();
    private final ArrayList<LoadResult<Bitmap>> running = new ArrayList<LoadResult<Bitmap>>();
    private int visibleStart = 0;
    private int visibleEnd = Integer.MAX_VALUE;

    public ThumbnailLoader(AppComponents app) {
        this(app, 256, 2);
    }

    /**
     * @param cacheSize bitmaps kept in memory
     * @param type      size type of the thumbnails (MediaItem.thumbnailSize)
     */
    public ThumbnailLoader(AppComponents app, int cacheSize, int type) {
        this.app = app;
        this.type = type;
        this.cache = new LruCache<Path, Bitmap>(cacheSize);
        this.handler = new Handler(app.getMainLooper());
    }

    private class Request implements ResultListener<Bitmap> {
        final Path path;
        final Object key;
        final ImageLoader.ExecutionCallback<Bitmap> loader;
        final ArrayList<BitmapLoadCallback> callbacks = new ArrayList<BitmapLoadCallback>();
        int index;

        Request(Path path, Object key, ImageLoader.ExecutionCallback<Bitmap> loader, int index) {
            this.path = path;
            this.key = key;
            this.loader = loader;
            this.index = index;
        }

        @Override
        public void onResult(final LoadResult<Bitmap> result) {
            final Bitmap bitmap = result.getResult();
            final ArrayList<BitmapLoadCallback> targets;
            synchronized (ThumbnailLoader.this) {
                running.remove(result);
                if (requests.get(path) == this) {
                    requests.remove(path);
                }
                targets = new ArrayList<BitmapLoadCallback>(callbacks);
                startNext();
            }
            if (result.isCancelled()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        cache.put(path, bitmap);
                    }
                    for (BitmapLoadCallback callback : targets) {
                        callback.onBitmapLoaded(key, bitmap, index);
                    }
                }
            });
        }
    }

    public Bitmap loadBitmap(BitmapItem item, BitmapLoadCallback callback, int index) {
        Bitmap bitmap = cache.get(item.getPath());
        if (bitmap != null) {
            return bitmap;
        }
        request(item.getPath(), item, callback, index);
        return null;
    }

    /**
     * For a photo-book photo given as key; path is the one it is kept under.
     */
    public Bitmap loadBitmap(Path path, Object key, BitmapLoadCallback callback, int index) {
        Bitmap bitmap = cache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        request(path, key, callback, index);
        return null;
    }

    private synchronized void request(Path path, Object key, BitmapLoadCallback callback, int index) {
        Request r = requests.get(path);
        if (r == null || r.key != key) {
            ImageLoader.ExecutionCallback<Bitmap> loader = key instanceof BitmapItem
                    ? ((BitmapItem) key).createBitmapLoader(type)
                    : ((PhotoListModel.Photo) key).loadThumbnail(type);
            r = new Request(path, key, loader, index);
            requests.put(path, r);
            pending.add(r);
        }
        r.index = index;
        r.callbacks.add(callback);
        startNext();
    }

    private void startNext() {
        while (running.size() < MAX_RUNNING && !pending.isEmpty()) {
            Request next = null;
            for (Request r : pending) {
                if (r.index >= visibleStart && r.index <= visibleEnd) {
                    next = r;
                    break;
                }
            }
            if (next == null) {
                next = pending.getFirst();
            }
            pending.remove(next);
            running.add(app.getSettings().submit(next.loader, next));
        }
    }

    /**
     * Requests with an index from first to last are started before the others.
     */
    public synchronized void setVisibleRange(int first, int last) {
        visibleStart = first;
        visibleEnd = last;
    }

    /**
     * Drops the requests not started yet and cancels the running ones; their callbacks are not
     * called. Kept bitmaps stay.
     */
    public synchronized void flush() {
        pending.clear();
        requests.clear();
        for (LoadResult<Bitmap> result : new ArrayList<LoadResult<Bitmap>>(running)) {
            result.cancel();
        }
    }
}
