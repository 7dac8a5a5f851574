/*
 * Shows a time-ordered album as a sectioned list and lets the host query and change which items
 * are selected. loadData fetches the item source for the time album path on an AsyncTask and hands
 * it to a MediaListAdapter. If setCachePending(true) was called first, loadData instead runs a
 * one-time migration that moves thumbnail files from the cache directory into the files directory
 * under a progress dialog, and then calls loadData again. A scroll listener reports the visible
 * range and the section of the first visible item to the rest of the app. On start, a
 * re-recognition dialog may be shown depending on two preference flags.
 */
package com.priravel.browser.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.MainActivity;
import com.priravel.browser.R;
import com.priravel.browser.SyncRefresher;
import com.priravel.browser.analytics.AnalyticsTracker;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.Path;
import com.priravel.browser.settings.BrowserSettings;
import com.priravel.browser.util.ThumbnailScanner;
import com.priravel.browser.widget.MediaListAdapter;
import com.priravel.browser.widget.MediaListItem;
import com.tonicartos.superslim.LayoutManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;

/**
 * The selection checks all read the adapter's selected items, so each one answers false until a
 * load has created the adapter.
 */
public class AlbumFragment extends HeadImageFragment {

    private static final String TAG = "g";
    /**
     * Reset to ClusterAlbumSet.timeAlbumPath on every load that actually starts.
     */
    private Path source;
    private LayoutManager layoutManager;
    private DataManager dataStore;
    private MediaListAdapter adapter;
    /**
     * Non-null while a load is running, which keeps loadData from starting a second one; it is
     * cleared when the load finishes or in onDestroy.
     */
    private LoadDataTask loadTask;
    /**
     * Non-null while a migration is running, so repeated loadData calls cannot start a second
     * migration.
     */
    private CacheMigrationTask cacheTask;
    /**
     * Set from outside through setCachePending and cleared only after a migration has finished.
     */
    private boolean cachePending = false;
    private WebView webView;

    /**
     * Pauses the adapter's loading, and does nothing before the adapter exists; hasSelection
     * reports true while that paused state lasts.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.pauseLoading();
        }
    }

    /**
     * Resumes the adapter's loading; unlike refreshList it has no null check, so it assumes a load
     * has already created the adapter.
     */
    public void clearSelection() {
        adapter.resumeLoading();
    }

    public boolean hasSelection() {
        return adapter != null && adapter.isLoadPaused();
    }

    /**
     * Casts the host to MainActivity, so this fragment must be hosted by that activity.
     */
    @Override
    public void onReload() {
        ((MainActivity) getActivity()).onEnterSelectMode();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);

        // Selection is cleared only when refreshing turns off, never when it turns on.
        if (!refreshing && adapter != null) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onStateChanged(MediaListItem item) {
        if (adapter != null) {
            adapter.toggleItem(item);
        }
    }

    /**
     * Empty selection gives false. Any one item whose media type is 1 also makes the result false.
     * For example, three selected items with types 0, 1 and 0 give false.
     */
    public boolean canEdit() {
        List<MediaListItem> items = getSelectedItems();

        if (items.size() == 0) {
            return false;
        }

        for (MediaListItem i : items) {
            if (i.media.getMediaType() == 1) {
                return false;
            }
        }

        return true;
    }


    /**
     * Rejects the move if any selected item has type 1 or has a thumbnail, so a single such item
     * blocks the whole selection.
     */
    public boolean canMove() {
        List<MediaListItem> items = getSelectedItems();

        if (items.size() == 0) {
            return false;
        }

        for (MediaListItem i : items) {
            BitmapItem m = i.media;
            if (m.getType() == 1) {
                return false;
            }

            if (m.hasThumbnail()) {
                return false;
            }
        }

        return true;
    }


    /**
     * A single selected item of kind 4 is enough to block sharing.
     */
    public boolean canShare() {
        List<MediaListItem> items = getSelectedItems();

        if (items.size() == 0) {
            return false;
        }

        for (MediaListItem i : items) {
            if (i.media.getKind() == 4) {
                return false;
            }
        }

        return true;

    }

    /**
     * Any selected item with a thumbnail blocks opening it.
     */
    public boolean canOpen() {
        List<MediaListItem> items = getSelectedItems();

        if (items.size() == 0) {
            return false;
        }

        for (MediaListItem i : items) {
            if (i.media.hasThumbnail()) {
                return false;
            }
        }

        return true;
    }

    public ArrayList<MediaListItem> getSelectedItems() {
        // Returns a new empty list rather than null, so callers can check size() before the first
        // load has finished.
        if (adapter == null) {
            return new ArrayList<>();
        }

        return adapter.getSelectedItems();
    }

    public AlbumFragment() {

    }

    /**
     * Handles the collapsing header and tells other parts of the app what is on screen.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // With nothing to show, the header is kept expanded, since there is nothing to
                    // scroll.
                    if (adapter == null || adapter.getItemCount() == 0) {
                        if (viewPager != null) viewPager.expand();
                        break;
                    }

                    // Pushes the first and last visible positions to the app-wide data store.
                    // Failures are only logged; for example, getActivity() returns null once the
                    // fragment is detached.
                    try {
                        int index;
                        index = layoutManager.findFirstVisibleItemPosition();

                        int lastIndex;
                        lastIndex = layoutManager.findLastVisibleItemPosition();

                        ((AppComponents) getActivity().getApplication()).getDataStore().setVisibleRange(index, lastIndex);

                        // A view exists for position 0 only when the top of the list is laid out.
                        // A Y of zero or more means the list is fully scrolled back to the top, so
                        // the header is expanded again.
                        View firstVisibleView = layoutManager.findViewByPosition(0);
                        if (firstVisibleView != null && firstVisibleView.getY() >= 0) {
                            if (viewPager != null) viewPager.expand();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                    break;

                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    break;
            }
        }

        // The item that was at the first visible position on the previous scroll event.
        MediaListItem currentHeader;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (adapter == null || adapter.getItemCount() == 0) {
                return;
            }

            int firstIndex = layoutManager.findFirstVisibleItemPosition();
            int lastIndex = layoutManager.findLastVisibleItemPosition();

            MediaListItem item = adapter.getItem(firstIndex);

            // The same object as last time means no section can have changed.
            if (item == currentHeader) {
                return;
            }

            // The listener fires only when the section source changes, or when the first item or
            // the previous one is null. Scrolling from one item to another in the same section
            // updates currentHeader without firing the callback.
            if (item == null || currentHeader == null || item.source != currentHeader.source) {
                Log.d(TAG, "onHeaderChanged " + (item == null ? "" : item.source.getTitle()));
                if (listener != null) {
                    listener.onHeaderChanged(item == null ? null : item.source);
                }
            }

            currentHeader = item;
        }
    };

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records one display event each time the fragment is created.
        AnalyticsTracker.sendEvent(R.string.screen_name_all_tab,
                R.string.event_category_all_tab,
                R.string.event_action_display,
                R.string.event_label_all);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_dateview,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(400);
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is hidden at once. A sync is requested only when the pager
                        // is on its first page.
                        swipeRefreshLayout.setRefreshing(false);
                        if (viewPager != null && viewPager.getViewPager() != null
                                && viewPager.getViewPager().getCurrentItem() == 0) {
                            SyncRefresher.getInstance(getActivity()).refresh(1);
                        }
                    }
                });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // With no item animator, data changes redraw at once instead of animating.
        recyclerView.setItemAnimator(null);

        layoutManager = new LayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The helper attaches scrollListener, so the header logic above depends on this
        // registration.
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), recyclerView, scrollListener);

        // This WebView is used only as a loading animation while LoadDataTask runs.
        webView = (WebView) view.findViewById(R.id.gif_image);

        // When isFirstTimeLaunch is true, nothing is loaded here.
        if (!BrowserSettings.isFirstTimeLaunch(getActivity())) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled so its onPostExecute work does not run against a
        // destroyed view.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDestroy();
    }

    public void loadData() {
        // Thumbnails still in the cache dir are moved first; loading resumes afterwards.
        if (cachePending && isAdded()) {
            // A migration is started at most once; the return keeps the normal load from starting
            // until onCleanupFinished calls loadData again.
            if (cacheTask == null) {
                cacheTask = new CacheMigrationTask(getActivity());
                // The migration runs on the thread pool, while LoadDataTask.execute uses the
                // default serial executor.
                cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            return;
        }

        // isAdded guarantees that getActivity() is non-null for the lookups below.
        if (loadTask == null && isAdded()) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

            if (dataStore == null) {
                dataStore = ((AppComponents) getActivity().getApplication())
                        .getDatabase();
            }
            source = ClusterAlbumSet.timeAlbumPath;
            // itemSet is inherited state. It is reassigned on every load, and each time the same
            // path is passed to the data store.
            itemSet = dataStore.getItemSource(source);
            loadTask = new LoadDataTask();
            loadTask.execute(itemSet);
        }
    }

    private class LoadDataTask extends AsyncTask<ItemSource, Integer, ItemSource> {
        @Override
        protected void onPreExecute() {
            // A bundled HTML animation plays until onPostExecute hides the view again.
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/fading_line.html");
        }

        @Override
        protected ItemSource doInBackground(ItemSource... params) {
            enabled = true;
            ItemSource ds = params[0];

            // This is the only work done off the main thread. Its return value is discarded, and
            // the same source object is passed on unchanged.
            ds.getLastModified();

            return ds;
        }

        @Override
        protected void onPostExecute(ItemSource source) {
            // enabled is cleared before the cancel check, so it drops back to false even for a
            // cancelled task.
            enabled = false;

            if (this.isCancelled()) {
                return;
            }

            webView.stopLoading();
            webView.setVisibility(View.GONE);

            // The first load creates and attaches the adapter; later loads reuse it, replacing its
            // data and redrawing everything.
            if (adapter == null) {
                adapter = new MediaListAdapter(AlbumFragment.this,
                        source);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setData(source, true);
                adapter.notifyDataSetChanged();
            }

            if (listener != null) {
                listener.onItemsLoaded(AlbumFragment.this, source);
            }

            // Clearing the field lets the next loadData call start a fresh load.
            loadTask = null;
            ((MainActivity) getActivity()).refreshAllOneTime();
        }
    }

    /**
     * Moves thumbnails for every known device id, counting progress one file at a time.
     */
    private class CacheMigrationTask extends AsyncTask<Void, Integer, Boolean> {
        private File cacheDir;
        private File filesDir;
        private List<File> filesToMove = new ArrayList<>();
        private ProgressDialog progressDialog;

        /**
         * The directories are captured when the task is built, so the context is not held
         * afterwards.
         */
        public CacheMigrationTask(Context context) {
            cacheDir = context.getCacheDir();
            filesDir = context.getFilesDir();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.msg_update_data));
            progressDialog.setIcon(R.drawable.app_icon);
            progressDialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be dismissed by the user, so it stays up until onCleanupFinished
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // DISTINCT applies per table only; collectDeviceIds skips ids already taken from the
            // first table, so each id appears once here.
            // Scanning runs on the main thread while the dialog is showing.
            for (String id : collectDeviceIds()) {
                // Each device id has its own folder under the cache directory, which holds a
                // picture thumbnail folder and a video thumbnail folder.
                File thumbDir = new File(new File(cacheDir, id), "JSBViewer_Picture/thumbnail");
                filesToMove.addAll(ThumbnailScanner.scan(thumbDir));

                thumbDir = new File(new File(cacheDir, id), "JSBViewer_Video/thumbnail");
                filesToMove.addAll(ThumbnailScanner.scan(thumbDir));
            }

            // The maximum equals the file count, and each moved file adds 1, so the bar ends full
            // only if every file moved.
            progressDialog.setMax(filesToMove.size());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (File file : filesToMove) {
                    // Strips the cache prefix to keep the relative path. For example, cache /c and
                    // file /c/d1/JSBViewer_Picture/thumbnail/a.jpg give
                    // /d1/JSBViewer_Picture/thumbnail/a.jpg, which is then placed under the files
                    // directory.
                    String fileName = file.getAbsolutePath().replaceFirst(cacheDir.getAbsolutePath(), "");
                    String newPath = filesDir.getAbsolutePath() + fileName;
                    File newFile = new File(newPath);

                    copyFile(file, newFile);
                    // The source is deleted only after its copy succeeded. If a copy throws, the
                    // loop stops, and the remaining files stay in the cache.
                    file.delete();
                    publishProgress(1);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // The result is true even if an exception stopped the loop, so onCleanupFinished
            // always goes on to the load.
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onMoveProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            onCleanupFinished(b);
        }

        /**
         * Both migration flags are reset before loadData runs, so that call takes the normal load
         * path instead of migrating again.
         */
        protected void onCleanupFinished(Boolean result) {
            cachePending = false;
            cacheTask = null;
            progressDialog.dismiss();
            progressDialog = null;

            AlbumFragment.this.loadData();
        }

        protected void onMoveProgress(Integer... values) {
            // Adds each published amount to the current progress instead of setting an absolute
            // value.
            progressDialog.setProgress(progressDialog.getProgress() + values[0]);
        }

        /**
         * Creates missing parent folders and the target file, then streams the content in
         * 1024-byte chunks. The nested finally blocks close the output first and the input last,
         * even when a write fails.
         */
        private void copyFile(File src, File dst) throws IOException {

            if (!dst.exists()) {
                dst.getParentFile().mkdirs();
                dst.createNewFile();
            }

            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read blocks until it returns at least one byte or -1 at end of file, so the
                    // loop stops only at end of file.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /**
         * Returns each device id found in either table: ids from the first table come first,
         * followed by any new ids from the second table.
         */
        private List<String> collectDeviceIds() {
            List<String> ids = new ArrayList<>();

            SQLiteDatabase db = JsbvSchemaHelper.getInstance(getActivity()).getReadableDatabase();

            Cursor c = db.query(true, "medias_manage", new String[]{
                            "device_id"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    ids.add(id);
                }

                c.close();
            }

            c = db.query(true, "medias_js3", new String[]{
                            "device_id"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    // A linear contains check, which keeps each id from being added twice.
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }

                c.close();
            }

            return ids;
        }
    }


    /**
     * When set to true, the next loadData migrates thumbnails before loading anything.
     */
    public void setCachePending(boolean cachePending) {
        this.cachePending = cachePending;
    }

    public void showRecognizeDialog() {
        // The preferences come from AppUtils' default store, which is also read in onStart.
        SharedPreferences sp = AppUtils.getDefaultPrefs(getContext());
        // The dialog is shown only when re-recognition is flagged and isFirstTimeLaunch is false.
        if (sp.getBoolean("pref.key.need.re.recognize", false)
                && BrowserSettings.isFirstTimeLaunch(getContext()) == false) {
            new ReRecognitionDialog().show(getFragmentManager(), ReRecognitionDialog.class.getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A stored do-not-ask choice suppresses the dialog entirely; otherwise showRecognizeDialog
        // applies its own checks.
        if (AppUtils.getDefaultPrefs(getContext()).getBoolean("pref.key.do.not.ask.re.recognize", false) == false) {
            showRecognizeDialog();
        }
    }
}
