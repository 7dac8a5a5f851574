/*
 * Feeds a RecyclerView laid out with GridSLM params, using photo rows built from an ItemSource
 * whose entries are groups of media items. The constructor picks a header photo from the first
 * group and starts a GroupingTask. That task walks every group off the main thread, drops items
 * whose path and production time hash to a key already seen, and posts each group's header row and
 * photos to DataChangeHandler. The handler appends them to items and refreshes on the adapter's
 * own thread, so bind calls read items only there. Leading header rows, counted by headerCount,
 * come before items in adapter positions.
 */
package com.priravel.browser.widget;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;
import com.priravel.browser.SearchActivity;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.LoadResult;
import com.priravel.browser.util.ResultListener;

import com.tonicartos.superslim.GridSLM;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

    private ItemSource album;
    private final ArrayList<MediaListItem> items;
    private SearchActivity activity;
    private boolean selectionMode = false;
    /**
     * Photo shown in the top header row; picked once in the constructor and null when the first
     * group is empty.
     */
    private BitmapItem headerItem;
    /**
     * Rotated header bitmap kept after its first asynchronous load, so later binds of the header
     * row reuse it instead of loading again.
     */
    private Bitmap headerBitmap;
    /**
     * Replaced each time a HeaderImageListener is created, so each result goes to the view of the
     * latest header bind that started a load.
     */
    private HeaderImageHandler headerHandler;
    private int headerCount = 0;
    /**
     * Adapter position the next group header will take; every row of a group carries this value as
     * its first position.
     */
    private int photoIndex;
    private int headerStyle;
    /**
     * Non-null while a grouping run is in progress; startLoading checks it so only one run starts
     * at a time.
     */
    private GroupingTask loadTask;
    private Handler refreshHandler;
    /**
     * Stays -1 until the first run; then groups are numbered from 1, and the count carries on
     * across runs.
     */
    private int groupCounter = -1;
    private AppComponents app;

    public PhotoGridAdapter(SearchActivity activity, ItemSource source) {
        super();
        this.activity = activity;
        this.app = (AppComponents) activity.getApplication();

        this.album = source;

        // The first group is read unconditionally. The random index never reaches the last item
        // when there is more than one: a count of 5 gives 0 to 3, and a count of 1 always gives 0.
        ItemSource item = this.album.getItemAt(0);
        if(item.getCount() != 0) {
            int index = (int) (Math.random() * (item.getCount() - 1));
            this.headerItem = (BitmapItem) (item.getItems(index, 1).get(0));
        }

        this.headerStyle = 1;
        // Starting at headerCount puts the first group header directly below the leading header
        // rows.
        this.photoIndex = this.headerCount;
        items = new ArrayList<MediaListItem>();
        refreshHandler = new DataChangeHandler();
        // Loading begins only when the source holds at least one group; otherwise items stays
        // empty and only the leading header rows show.
        if (this.album.getCapacity() > 0) {
            startLoading();
        }

    }

    /**
     * Does nothing while an earlier run is still active; onLoadFinished clears loadTask so a later
     * call can start again.
     */
    private void startLoading() {
        if (loadTask == null) {
            loadTask = new GroupingTask();
            loadTask.execute(album);
        }
    }

    /**
     * View types come from getItemViewType: Integer.MIN_VALUE for leading header rows, 1 for group
     * headers, and anything else for photos.
     */
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == Integer.MIN_VALUE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_location_date, parent, false);
        } else if(viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        }
        PhotoViewHolder holder = new PhotoViewHolder(activity, v);
        return holder;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, final int position) {

        // Positions below headerCount are the leading header rows; their height is fixed and they
        // are not marked as section headers.
        if(position < headerCount) {
            View v = holder.itemView;
            GridSLM.LayoutParams layoutParams =
                    GridSLM.LayoutParams.from(v.getLayoutParams());
            layoutParams.isHeader = false;

            layoutParams.height=Math.round(com.github.florent37.materialviewpager.e_2.a(210.0F, activity));
            layoutParams.setSlm(GridSLM.ID);
            layoutParams.setFirstPosition(position);
            v.setLayoutParams(layoutParams);

            ImageView logo = (ImageView) v.findViewById(R.id.logo);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView subtitle  = (TextView) v.findViewById(R.id.subtitle);

            title.setText(album.getTitle());
            subtitle.setText(album.getSortOrder() + "");

            // Kind 2 items load through the settings executor, and the result is cached in
            // headerBitmap; other kinds go through the data store's thumbnail loader.
            if (headerItem != null
                    && headerItem.getKind() == 2) {
                if (headerBitmap == null) {
                    ImageLoader.ExecutionCallback<Bitmap> callback =
                            headerItem.createBitmapLoader(7);
                    app.getSettings().submit(callback, new HeaderImageListener(logo));
                } else {
                    com.github.florent37.materialviewpager.header.b_2.a(logo, headerBitmap, 100);
                }
            } else if (headerItem != null) {
                // A non-null return is rotated and shown at once; the ThumbnailLoadListener sets
                // the image when its callback delivers a bitmap.
                Bitmap cacheBitmap
                        = app.getDataStore().loadBitmap(
                        headerItem, new ThumbnailLoadListener(logo), 0);
                if (cacheBitmap != null) {
                    com.github.florent37.materialviewpager.header.b_2.a(logo,
                            MediaViewHolder.rotateBitmap(cacheBitmap, headerItem, activity.getApplicationContext()),
                            100);
                }
            }
        } else {

            // Positions past the leading header rows index items after the header count is
            // subtracted.
            MediaListItem item = items.get(position - headerCount);

            View v = holder.itemView;
            GridSLM.LayoutParams layoutParams =
                    GridSLM.LayoutParams.from(v.getLayoutParams());

            if (item.isHeader()) {
                holder.bindHeader(item.source);
                // Group headers wrap their content unless the header is inline, or selection mode
                // is on without an overlay header; in those cases they span the full width.
                if (!layoutParams.isHeaderInline() && (!selectionMode || layoutParams.isHeaderOverlay())) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

            /* set span size */
                layoutParams.headerDisplay = headerStyle;
                // Auto start and end margins are switched off in selection mode.
                layoutParams.headerEndMarginIsAuto = !selectionMode;
                layoutParams.headerStartMarginIsAuto = !selectionMode;
                layoutParams.setSlm(GridSLM.ID);
            } else {
                holder.bindPhoto(item, position, headerCount);
                layoutParams.setSlm(GridSLM.ID);
            }

            layoutParams.isHeader = item.isHeader();
            layoutParams.setNumColumns(6);
            // Each row of a group carries its group header's adapter position, which is how
            // GridSLM ties photos to their section. A first group of 3 kept photos gives position
            // 0 to all four rows, and the next header starts at 4.
            layoutParams.setFirstPosition(item.position);
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Must agree with onCreateViewHolder's type checks and with the same position offset used in
     * onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) {
            return Integer.MIN_VALUE;
        } else {
            MediaListItem item = items.get(position - headerCount);
            return item.isHeader() ? 1 : 0;
        }
    }

    /**
     * Grows as each group's message is handled, so the count covers only the groups loaded so far.
     */
    @Override
    public int getItemCount() {
        return items.size() + headerCount;
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * built the adapter. A group's rows are added and notifyDataSetChanged runs there, not on the
     * grouping thread.
     */
    class DataChangeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                items.addAll((ArrayList<MediaListItem>) msg.obj);
            }
            notifyDataSetChanged();
            super.handleMessage(msg);
        }
    }

    /**
     * groupPhotos runs on a background thread; onPostExecute runs on the main thread and only
     * clears loadTask.
     */
    private class GroupingTask extends AsyncTask<ItemSource, Void, ItemSource> {

        @Override
        protected ItemSource doInBackground(ItemSource... params) {
            return groupPhotos(params);
        }

        @Override
        protected void onPostExecute(ItemSource result) {
            onLoadFinished(result);
        }

        protected ItemSource groupPhotos(ItemSource... params) {
            // A cancelled task returns before it touches groupCounter or posts any rows.
            if (isCancelled()) {
                return album;
            }

            // If SHA-1 is unavailable, md stays null and every photo is kept without the duplicate
            // check.
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                ThrowableExtension.printStackTrace(e);
            }

            // Keys are shared by all groups in one run, so a repeat in a later group is also
            // dropped; the first occurrence wins.
            LongSparseArray<MediaListItem> sparseArray = new LongSparseArray<MediaListItem>();

            if (groupCounter == -1) {
                groupCounter = 1;
            }
            for (int i = 0; i < album.getCapacity(); i++) {
                ItemSource item = album.getItemAt(i);
                MediaListItem header = new MediaListItem(item, photoIndex);
                ArrayList<BitmapItem> bitmapItems = item.getItems(0, item.getCount());
                // Groups with no items are skipped with no message, no header and no groupCounter
                // step.
                if (bitmapItems.size() == 0) {
                    continue;
                }
                ArrayList<MediaListItem> items = new ArrayList<MediaListItem>();
                for (int j = 0; j < bitmapItems.size(); j++) {
                    MediaListItem photoItem = new MediaListItem(item, bitmapItems.get(j), photoIndex, groupCounter);
                    long t = ((MediaItem) bitmapItems.get(j)).getMedia().productionDate;
                    String filePath = ((MediaItem) bitmapItems.get(j)).getMedia().localPath;
                    if (md != null) {
                        // skip items whose path and time hash was already seen
                        md.update((filePath + t).getBytes());
                        // digest() also resets md, so each item's hash starts fresh.
                        byte[] digest = md.digest();
                        ByteBuffer buffer = ByteBuffer.allocate(20);
                        buffer.put(digest);
                        ((Buffer) buffer).flip();

                        // The key is the first 8 of the 20 digest bytes, read big-endian as
                        // ByteBuffer reads by default; two items collide only when those 8 bytes
                        // match.
                        long key = buffer.getLong();
                        int index = sparseArray.indexOfKey(key);
                        if (index < 0) {
                            sparseArray.put(key, photoItem);
                            items.add(photoItem);
                        }
                    } else {
                        items.add(photoItem);
                    }
                }
                // When every photo of a group was dropped, rows stays empty, but a message is
                // still sent and the grid refreshes.
                ArrayList<MediaListItem> rows = new ArrayList<MediaListItem>();
                if(items.size() > 0) {
                    rows.add(header);
                    rows.addAll(items);
                }
                // A refresh is posted after each group, so the grid fills in group by group while
                // loading continues. DataChangeHandler adds the rows on the thread that reads them.
                refreshHandler.sendMessage(refreshHandler.obtainMessage(0, rows));
                groupCounter++;
                // photoIndex advances by one for the header plus the photos kept, so it stays the
                // adapter position of the next header. A group of 10 with 2 dropped advances it
                // by 9.
                if(items.size() > 0) {
                    photoIndex += 1 + items.size();
                }
            }
            return album;
        }

        /**
         * Clearing the reference lets a later startLoading begin a new run.
         */
        protected void onLoadFinished(ItemSource result) {
            loadTask = null;
        }

    }

    /**
     * Bound to the main looper, so the header bitmap is rotated, stored in headerBitmap and set on
     * the view on the UI thread; only messages with what 0 are handled.
     */
    private class HeaderImageHandler extends Handler {
        ImageView imageView;

        public HeaderImageHandler(ImageView imageView, Looper looper) {
            super(looper);
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                headerBitmap = MediaViewHolder.rotateBitmap(
                        bitmap, headerItem, activity.getApplicationContext());

                if (bitmap != null && imageView != null) {
                    com.github.florent37.materialviewpager.header.b_2.a(imageView, headerBitmap, 100);
                }
            }
        }
    }

    private class HeaderImageListener implements ResultListener<Bitmap> {

        private ImageView imageView;

        public HeaderImageListener(ImageView imageView) {
            this.imageView = imageView;
            // Each new listener installs a fresh handler for its view on the main looper and
            // replaces the shared one.
            headerHandler = new HeaderImageHandler(this.imageView, activity.getMainLooper());
        }

        @Override
        public void onResult(LoadResult<Bitmap> result) {
            // Results that arrive after the activity is gone, finishing or closed are dropped, and
            // nothing is posted.
            if (activity == null) {
                return;
            }
            if(activity.isFinishing() || activity.isClosed()) {
                return;
            }
            Bitmap bitmap = result.getResult();
            // Hands the bitmap to the main thread with what 0, the only code HeaderImageHandler
            // acts on.
            headerHandler.sendMessage(Message.obtain(headerHandler, 0, bitmap));
        }

    };

    private class ThumbnailLoadListener implements ThumbnailLoader.BitmapLoadCallback {

        ImageView imageView;

        public ThumbnailLoadListener(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * The path argument is cast to BitmapItem for rotation; a null bitmap leaves the view
         * unchanged.
         */
        @Override
        public void onBitmapLoaded(Object path, Bitmap bitmapResult, int index) {
            //サムネイルを回転させる
            if (bitmapResult != null) {
                com.github.florent37.materialviewpager.header.b_2.a(imageView,
                        MediaViewHolder.rotateBitmap(
                                bitmapResult, (BitmapItem) path, activity.getApplicationContext()),
                        100);
            }
        }
    }

}
