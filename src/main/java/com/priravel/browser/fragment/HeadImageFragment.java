/*
 * Shows a randomly chosen image from the fragment's item set as the pager header, and switches
 * between an empty view and the list. updateHeader picks an item once and caches it in headItem
 * until clearHeadItem is called. Items of kind 2 load through a submitted loader whose result
 * reaches HeadImageHandler as a message; others load through the data store with
 * HeadBitmapCallback. Empty and failed cases fall back to showDefaultHeader. showEmptyView decides
 * visibility from the summed sort orders of the set's entries, while listener, callback and
 * refreshing are only stored and returned.
 */
package com.priravel.browser.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.Path;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.LoadResult;
import com.priravel.browser.util.ResultListener;
import com.priravel.browser.widget.MediaListItem;
import com.priravel.browser.widget.MediaViewHolder;

public class HeadImageFragment extends Fragment {

    public interface Callback {
        void onDataReady();

        <T> void onOpen(Class<T> itemId);
    }

    protected boolean refreshing;

    protected ItemSource itemSet;
    protected TextView emptyView;
    private HeadImageHandler handler;
    protected boolean enabled = false;
    protected int allCount = 0;

    private BitmapItem headItem;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    private Callback callback;
    protected FragmentListener listener;

    /**
     * Must run on a thread with a Looper, because the handler created here binds to the calling
     * thread. The handler keeps the pager from the first call even when later calls pass another
     * one.
     */
    public void updateHeader(MaterialViewPager viewPager) {
        this.viewPager = viewPager;
        if (handler == null) {
            handler = new HeadImageHandler(this.viewPager);
        }
        try {
            AppComponents controller = (AppComponents) getActivity().getApplication();
            // A missing or empty set returns here without touching the header; the catch block
            // only applies if something below throws.
            if (itemSet == null || itemSet.getCapacity() == 0) {
                return;
            }

            if (this instanceof LocationFragment) {
                Log.d(getTag(), "mSet size:" + itemSet.getCapacity() + ",mAllCount:" + allCount);
            }
            if (headItem == null) {
                ItemSource set = itemSet.getItemAt(0);
                ItemSource onlyhaveLoc = null;
                // For clustered sets the header comes from the first entry whose sort order is
                // positive. If every entry has zero, the default header is kept.
                if (set instanceof ClusterAlbumSet) {
                    for (int i = 0; i < itemSet.getCapacity(); i++) {
                        if (itemSet.getItemAt(i).getSortOrder() > 0) {
                            onlyhaveLoc = itemSet.getItemAt(i);
                            break;
                        }
                    }
                }
                if (set instanceof ClusterAlbumSet) {
                    if (onlyhaveLoc == null) {
                        showDefaultHeader(this.viewPager);
                        return;
                    }
                    ItemSource item = onlyhaveLoc.getNextLevel();
                    // The index is floor(random * (count - 1)). With 5 items it lies in 0..3, and
                    // with 1 or 0 items it is always 0.
                    int randomIndex = (int) (Math.random() * (item.getCount() - 1));

                    if (item.getItems(randomIndex, 1).size() > 0) {
                        headItem = (BitmapItem) item.getItems(randomIndex, 1).get(0);
                    }
                } else {
                    int randomIndex = (int) (Math.random() * (set.getCount() - 1));
                    if (set.getItems(randomIndex, 1).size() > 0) {
                        headItem = (BitmapItem) set.getItems(randomIndex, 1).get(0);
                    }
                }
            }
            Log.d(getTag(), "find  mHeadItem:" + headItem);
            // The default header is shown first in both loading branches, so it stays visible
            // until a bitmap arrives.
            if (headItem != null && headItem.getKind() == 2) {
                showDefaultHeader(this.viewPager);
                // The loader's result is handed to HeadImageLoadListener, which posts it to
                // handler as message 0.
                ImageLoader.ExecutionCallback executionCallback = headItem.createBitmapLoader(7);
                controller.getSettings().submit(executionCallback, new HeadImageLoadListener());
            } else if (headItem != null) {
                showDefaultHeader(this.viewPager);
                // A non-null bitmap returned by loadBitmap is applied at once. HeadBitmapCallback
                // separately applies what it receives, or falls back to the default header on
                // null.
                Bitmap bitmap = controller.getDataStore().loadBitmap(headItem, new HeadBitmapCallback(this.viewPager), 0);
                if (bitmap != null) {
                    this.viewPager.a(MediaViewHolder.rotateBitmap(bitmap, headItem, this.viewPager.getContext().getApplicationContext()), 300);
                }
            } else {
                showDefaultHeader(this.viewPager);
            }
        } catch (Exception e) {
            // Any exception ends with the default header; it is logged only when the set has
            // entries.
            if (itemSet == null || itemSet.getCapacity() == 0) {
                showDefaultHeader(this.viewPager);
                return;
            }
            Log.e(getTag(), "updateHeader failed", e);
            showDefaultHeader(this.viewPager);
        }
    }

    /**
     * Does nothing here, but it is called at each fallback in updateHeader, showEmptyView and the
     * load callbacks, and subclasses can override it.
     */
    public void showDefaultHeader(MaterialViewPager mmm) {
    }

    MaterialViewPager viewPager;

    public void onStateChanged(MediaListItem item) {
    }

    public void onReload() {
    }

    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    public FragmentListener getListener() {
        return listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Only the flag changes; no view is updated here.
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
        }
    }

    public Bitmap loadHeadBitmap(BitmapItem item, int scale, final ImageView view) {
        AppComponents controller = (AppComponents) getActivity().getApplication();
        Bitmap bitmap = controller.getDataStore().loadBitmap(item, new ThumbnailLoader.BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(Object object, Bitmap bitmap, int delay) {
                // The tag and the loaded item's path are compared by reference. A view recycled
                // for another item, or tagged with an equal but distinct Path, therefore keeps its
                // current image.
                Path tag = (Path) view.getTag();
                BitmapItem vvv = (BitmapItem) object;
                Path path = vvv.getPath();
                if (bitmap != null && tag == path) {
                    view.setImageBitmap(MediaViewHolder.rotateBitmap(bitmap, vvv, view.getContext().getApplicationContext()));
                }

            }
        }, scale);
        // The value from loadBitmap is returned as is, while the callback sets the image on view
        // itself.
        return bitmap;
    }

    /**
     * emptyView and recyclerView must already be assigned. Example: entries with sort orders 0, 0
     * and 0 sum to 0 and show the empty view, while orders 0 and 2 sum to 2 and show the list.
     */
    public void showEmptyView(ItemSource mSet) {
        Log.d(getTag(), "showEmptyView result:" + mSet);
        if (mSet == null || mSet.getCapacity() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            showDefaultHeader(viewPager);
        } else if (mSet != null && mSet.getCapacity() > 0) {
            int sort = 0;
            for (int i = 0; i < mSet.getCapacity(); i++) {
                ItemSource item = mSet.getItemAt(i);
                sort += item.getSortOrder();
            }
            Log.d(getTag(), "showEmptyView allCount:" + sort);
            if (sort == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                showDefaultHeader(viewPager);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void clearHeadItem() {
        this.headItem = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    private class HeadImageLoadListener implements ResultListener<Bitmap> {


        @Override
        public void onResult(LoadResult<Bitmap> loadResult) {
            Bitmap bitmap = loadResult.getResult();
            // The result may arrive on another thread, so it is posted to handler rather than
            // applied here. handler is non-null because updateHeader creates it before submitting
            // the loader.
            Message message = android.os.Message.obtain(handler, 0, bitmap);
            handler.sendMessage(message);
        }
    }

    private class HeadImageHandler extends Handler {
        MaterialViewPager viewPager;

        public HeadImageHandler(MaterialViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        // headItem is read when the message is handled, not when loading started,
                        // so a clearHeadItem call in between passes null to rotateBitmap.
                        viewPager.a(MediaViewHolder.rotateBitmap(bitmap, headItem, viewPager.getContext().getApplicationContext()), 300);
                    } else {
                        showDefaultHeader(viewPager);
                    }
                    break;
            }
        }
    }

    private class HeadBitmapCallback implements ThumbnailLoader.BitmapLoadCallback {

        MaterialViewPager viewPager;

        public HeadBitmapCallback(MaterialViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onBitmapLoaded(Object object, Bitmap bitmap, int delay) {
            if (bitmap != null) {
                viewPager.a(MediaViewHolder.rotateBitmap(bitmap, (BitmapItem) object, viewPager.getContext().getApplicationContext()), 300);
            } else {
                // A null bitmap from the data store falls back to the default header.
                showDefaultHeader(viewPager);
            }
        }
    }

}
