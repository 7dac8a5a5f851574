/*
 * Feeds a sectioned photo grid: one placeholder row sits at adapter position 0, followed by a flat
 * list in which each source in dataSet adds a header row and then its media rows. The constructor
 * builds the first source on the calling thread; ItemLoadTask builds the rest in the background
 * and posts each source's rows to RefreshHandler, which appends them under lock and notifies.
 * setData rebuilds the whole list synchronously and sets rebuilding, and while it is set, rows
 * from the loader are dropped. Selection and lock flags live on each MediaListItem, and selectAll
 * and toggleItem report selectedCount to the fragment's listener.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.fragment.AlbumFragment;
import com.priravel.browser.fragment.FragmentListener;

import com.tonicartos.superslim.GridSLM;
import jp.co.milarix.jsbv.helper.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaListAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    private final Context context;
    private AlbumFragment fragment;
    private boolean selectMode = false;
    private ArrayList<MediaListItem> items;
    /**
     * Rows before this index are placeholders, and every list lookup subtracts it, so items.get(0)
     * is adapter position 1.
     */
    private int headerCount = 1;
    private ItemSource dataSet;
    private int headerStyle;
    /**
     * Adapter position the next section header will take; every row of that section stores it as
     * its first position.
     */
    private int itemPosition;
    private int selectedCount;
    private long lastManageBackupDate;
    private long lastJs3BackupDate;
    private DataManager database;
    private ItemLoadTask loadTask;
    /**
     * Running 1-based section number given to the media rows of the next section built.
     */
    private int sectionIndex = -1;
    private boolean loadPaused = false;
    /**
     * Index into dataSet of the next source for ItemLoadTask; it starts at 1 because the
     * constructor already built source 0, and it survives pauses, so a resumed task continues
     * where the last one stopped.
     */
    private int nextLoadIndex = 1;
    private final Object lock = new Object();
    private boolean rebuilding = false;
    private Handler uiHandler;

    public MediaListAdapter(AlbumFragment fragment, ItemSource dataSet) {
        this.fragment = fragment;
        this.dataSet = dataSet;
        context = this.fragment.getContext();
        uiHandler = new RefreshHandler();

        headerStyle = 1;
        itemPosition = headerCount;
        items = new ArrayList<MediaListItem>();

        // With no sources the list stays empty, no loader starts and both backup dates stay 0.
        if (this.dataSet.getCapacity() > 0) {
            MediaListItem headItem;
            ArrayList<BitmapItem> medias;
            // only the first source is loaded here, the rest by ItemLoadTask
            sectionIndex = 1;
            for (int i = 0; i < 1; i++) {
                final ItemSource source = this.dataSet.getItemAt(i);
                medias = source.getItems(0, source.getCount());
                headItem = new MediaListItem(source, itemPosition);
                items.add(headItem);
                for (int j = 0; j < medias.size(); j++) {
                    MediaListItem item = new MediaListItem(source, medias.get(j), itemPosition, sectionIndex);
                    items.add(item);
                }
                sectionIndex++;
                // Example: itemPosition starts at 1, the header takes 1 and five media take 2 to
                // 6, so the next header lands at 1 + 1 + 5 = 7.
                itemPosition++;
                itemPosition += medias.size();
            }
            //refresh view
            notifyDataSetChanged();
            //init backup info
            final SharedPreferences pref = AppUtils.getDefaultPrefs(this.fragment.getContext());
            // -1 when the preference was never written, so in MediaViewHolder.bind every
            // productionDate above -1 counts as newer.
            this.lastManageBackupDate = pref.getLong("pref.key.last.backup.date.manage", -1);
            this.lastJs3BackupDate = pref.getLong("pref.key.last.backup.date.js3", -1);

            // Started after notifyDataSetChanged, so the first section can show while the rest
            // loads.
            loadRemainingAsync();
        }
    }

    private void loadRemainingAsync() {
        // Only one task at a time; onLoadFinished clears loadTask so a later call can start
        // another.
        if (loadTask == null) {
            if (null == database) {
                // Fetched once from the application, which must implement AppComponents or this
                // cast throws.
                database = ((AppComponents) this.fragment.getActivity().getApplication()).getDatabase();
            }
            loadTask = new ItemLoadTask();
            loadTask.execute(dataSet);
        }
    }

    public boolean isLoadPaused() {
        return loadPaused;
    }

    public void pauseLoading() {
        // ItemLoadTask checks this before each source and stops early; the task then finishes and
        // clears loadTask.
        loadPaused = true;
    }

    public void resumeLoading() {
        loadPaused = false;
        // Same start logic as loadRemainingAsync; the new task picks up at nextLoadIndex.
        if (loadTask == null) {
            if (null == database) {
                database = ((AppComponents) this.fragment.getActivity().getApplication()).getDatabase();
            }
            loadTask = new ItemLoadTask();
            loadTask.execute(dataSet);
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // These view types mirror getItemViewType: Integer.MIN_VALUE for the placeholder, 1 for a
        // section header, anything else for a media cell.
        if (viewType == Integer.MIN_VALUE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.material_view_pager_placeholder, parent, false);
        } else if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        }
        return new MediaViewHolder(fragment, v);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        if (position < headerCount) {
            // Bind a placeholder to the Pager to make those items the correct size.
            final View v = holder.itemView;
            final GridSLM.LayoutParams lp =
                    GridSLM.LayoutParams.from(v.getLayoutParams());
            lp.isHeader = false;
            lp.setSlm(GridSLM.ID);
            lp.setFirstPosition(position);

            final com.github.florent37.materialviewpager.a_2 mvp =
                    com.github.florent37.materialviewpager.c_2.b(fragment.getContext());
            // When the lookup yields null, the placeholder keeps the height from its inflated
            // layout.
            if (mvp != null) {
                int height = Math.round(com.github.florent37.materialviewpager.e_2.a(mvp.a() + 10
                        , fragment.getContext()));
                lp.height = height;
            }

            v.setLayoutParams(lp);
        } else {
            final MediaListItem listItem = items.get(position - headerCount);
            final View v = holder.itemView;
            final GridSLM.LayoutParams lp =
                    GridSLM.LayoutParams.from(v.getLayoutParams());
            if (listItem.isHeader()) {
                holder.bindHeader(listItem.source);
                // A header spans the full width when the layout marks it inline, or in select mode
                // unless it overlays the grid; otherwise it only wraps its text.
                if (lp.isHeaderInline() ||  (selectMode && !lp.isHeaderOverlay())) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                lp.headerDisplay = headerStyle;
                lp.headerEndMarginIsAuto = !selectMode;
                lp.headerStartMarginIsAuto = !selectMode;
                lp.setSlm(GridSLM.ID);
            } else {
                // Media for which isJs3 is true are compared with lastJs3BackupDate and all others
                // with lastManageBackupDate; the last argument becomes the holder's groupOffset,
                // used for the slideshow index.
                if (((MediaItem)listItem.media).getMedia().isJs3()) {
                    holder.bind(listItem, position, lastJs3BackupDate, headerCount);
                } else {
                    holder.bind(listItem, position, lastManageBackupDate, headerCount);
                }
                lp.setSlm(GridSLM.ID);
            }
            lp.isHeader = listItem.isHeader();
            // Six columns, matching MediaViewHolder, which sizes each cell to one sixth of the
            // display width.
            lp.setNumColumns(6);
            // Every row of a section passes its header's adapter position, which GridSLM takes as
            // that section's first position.
            lp.setFirstPosition(listItem.position);
            v.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) {
            return Integer.MIN_VALUE;
        }
        return items.get(position - headerCount).isHeader() ? 1 : 0;
    }

    public MediaListItem getItem(int position) {
        if (position < headerCount) {
            return null;
        }
        return items.get(position - headerCount);
    }

    @Override
    public int getItemCount() {
        return headerCount + items.size();
    }


    public ArrayList<MediaListItem> getSelectedItems() {
        final ArrayList<MediaListItem> selectedItems = new ArrayList<MediaListItem>();
        for (int i = 0; i < items.size(); i++) {
            MediaListItem item = items.get(i);
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public void clearSelection() {
        for (int i = 0; i < items.size(); i++) {
            MediaListItem item = items.get(i);
            // Also unlocks items that selectAll locked and redraws every row, headers included;
            // the listener is not told that the count changed.
            item.setLocked(false);
            if (item.isSelected()) {
                item.setSelected(false);
            }
            notifyItemChanged(headerCount + i);
        }
        selectedCount = 0;
    }

    public void selectAll() {
        int selectedNum = 0;
        for (int i = 0; i < items.size(); i++) {
            MediaListItem item = items.get(i);
            // Header rows have no media and are skipped without a redraw.
            if (item.media == null) {
                continue;
            }
            // Any media type other than 2 is locked, so MediaViewHolder ignores taps on it.
            if (item.media.getMediaType() != 2) {
                item.setLocked(true);
                notifyItemChanged(headerCount + i);
                continue;
            }
            File file = new File(((MediaItem)item.media).filePath);
            String delFilePath = ((MediaItem)item.media).getTitle();
            File deleteFile;
            if (TextUtils.isEmpty(delFilePath)) {
                deleteFile = null;
            } else {
                deleteFile = new File(delFilePath);
            }

            // A type-2 item is selectable when the file at filePath exists, or when a non-empty
            // getTitle names an existing file; otherwise it is locked.
            boolean isDownloaded = (deleteFile == null || !deleteFile.exists()) ? false : true;
            if (!file.exists() && !isDownloaded) {
                item.setLocked(true);
            } else {
                item.setSelected(true);
                selectedNum++;
            }
            notifyItemChanged(headerCount + i);
        }
        // Replaces selectedCount instead of adding to it, so earlier toggles are not counted
        // twice.
        selectedCount = selectedNum;

        final FragmentListener listener = fragment.getListener();
        if (listener != null) {
            listener.onPositionSelected(fragment, selectedCount);
        }
    }

    /**
     * Bound to the looper of the thread that built the adapter. The loader posts here so that
     * neither the rows' addition nor notifyDataSetChanged runs on the background thread.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Rows that arrive during a rebuild are discarded, but notifyDataSetChanged still
            // runs.
            synchronized (lock) {
                if (msg.obj != null && !rebuilding) {
                    items.addAll((ArrayList<MediaListItem>) msg.obj);
                }
            }
            notifyDataSetChanged();
            super.handleMessage(msg);
        }
    };

    public void toggleItem(MediaListItem item) {
        int index = items.indexOf(item);
        item.setSelected(!item.isSelected());
        notifyItemChanged(index + headerCount);
        if (item.isSelected()) {
            // The count changes by one per toggle, so it stays right only if every selection
            // change goes through here, selectAll or clearSelection.
            selectedCount++;
        } else {
            selectedCount--;
        }

        final FragmentListener listener = fragment.getListener();
        if (listener != null) {
            listener.onPositionSelected(fragment, selectedCount);
        }
    }

    private class ItemLoadTask extends AsyncTask<ItemSource, Integer, ItemSource> {

        @Override
        protected ItemSource doInBackground(ItemSource... params) {
            return buildItems(params);
        }

        @Override
        protected void onPostExecute(ItemSource result) {
            onLoadFinished(result);
        }

        protected ItemSource buildItems(ItemSource... params) {
            ItemSource result = params[0];
            if (isCancelled()) {
                return result;
            }
            ArrayList<BitmapItem> medias;
            MediaListItem headItem;
            ItemSource source;
            // -1 only when the constructor saw no sources; the loader then numbers sections from
            // 1.
            if (sectionIndex == -1) {
                sectionIndex = 1;
            }
            final int oldSize = items.size();
            while (nextLoadIndex < dataSet.getCapacity()) {
                if (loadPaused) {
                    // Returns without advancing nextLoadIndex, so resumeLoading starts again with
                    // the same source.
                    return result;
                }
                source = dataSet.getItemAt(nextLoadIndex);
                medias = source.getItems(0, source.getCount());
                //判断rebuilding时候不能填入item
                ArrayList<MediaListItem> rows = new ArrayList<MediaListItem>();
                synchronized (lock) {
                    // While a rebuild is in progress, rows stays empty; the message is still sent
                    // and the counters still advance.
                    if (!rebuilding) {
                        headItem = new MediaListItem(source, itemPosition);
                        rows.add(headItem);
                        for (int j = 0; j < medias.size(); j++) {
                            MediaListItem item = new MediaListItem(source, medias.get(j),
                                    itemPosition, sectionIndex);
                            rows.add(item);
                        }
                    }
                }
                // Sends one refresh message per source. RefreshHandler then adds the rows and
                // calls notifyDataSetChanged on its own thread.
                uiHandler.sendMessage(uiHandler.obtainMessage(0, rows));
                // Continues the numbering left by the constructor: in the earlier example, the
                // second header sits at 7 and its section index is 2.
                sectionIndex++;
                itemPosition++;
                itemPosition += medias.size();
                nextLoadIndex++;
            }
            return result;
        }

        protected void onLoadFinished(ItemSource result) {
            // Runs on the UI thread after the loop ends or pauses, letting resumeLoading start a
            // new task.
            loadTask = null;
        }
    }

    public void setData(ItemSource data, boolean resetBackupDate) {
        // Rebuilds every source, source 0 included, with positions starting again at headerCount.
        this.dataSet = data;
        MediaListItem headItem;
        ArrayList<BitmapItem> medias;
        int position = headerCount;
        int sectionIndex = 1;

        //対比rebuilding后填入items
        synchronized(lock){
            // Set before items is replaced, so a loader or handler running at the same time cannot
            // add old rows to the new list.
            rebuilding = true;
            items = new ArrayList<MediaListItem>();
            sectionIndex = 1;
        }

        for (int i = 0; i < this.dataSet.getCapacity(); i++) {
            final ItemSource source = this.dataSet.getItemAt(i);
            medias = source.getItems(0, source.getCount());
            headItem = new MediaListItem(source, position);
            items.add(headItem);
            for (int j = 0; j < medias.size(); j++) {
                MediaListItem item = new MediaListItem(source, medias.get(j), position, sectionIndex);
                items.add(item);
            }
            sectionIndex++;
            position++;
            position += medias.size();
        }
        // With -1, MediaViewHolder.bind treats every non-negative productionDate as later than the
        // last backup.
        if (resetBackupDate) {
            //init backup info
            lastManageBackupDate = -1;
            lastJs3BackupDate = -1;
        }
    }
}
