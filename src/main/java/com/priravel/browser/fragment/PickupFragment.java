/*
 * Shows the pickup album as a sectioned list, or instead a tutorial, a location tip or an empty
 * view. reload() and resumeReload() start ReloadTask, which reloads the pickup ItemSource and each
 * of its subsets off the UI thread, sums their item counts into allCount2, and then binds the
 * adapter and picks the visible view from the account state and that sum. updateCalendarState
 * chooses between a first-time calendar connection dialog, the tip and a reload, and the dialog's
 * login button starts the AuthTask chain. reloadTask doubles as a busy flag, set while a load runs
 * and cleared in showItems or onDestroy.
 */
package com.priravel.browser.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.priravel.browser.MainActivity;
import com.priravel.browser.R;
import com.priravel.browser.SyncRefresher;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.Path;
import com.priravel.browser.settings.BrowserSettings;
import com.priravel.browser.settings.CalendarSetting;
import com.priravel.browser.widget.AlbumAdapter;
import com.priravel.browser.widget.ConfirmDialog;
import com.priravel.browser.widget.LoadingDialog;
import com.priravel.browser.widget.MediaListItem;
import com.priravel.browser.widget.SubdivisionDialog;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.milarix.jsbv.GoogleCalendarAuthActivity;
import jp.co.milarix.jsbv.client.CalendarInfo;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.database2.ClusterDao;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.util.LocaleUtils;

/**
 * ピックアップ画面
 */
public class PickupFragment extends HeadImageFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Log tag shared by the fragment, its tasks and its scroll listener.
     */
    private static final String TAG = "bu";

    private LayoutManager layoutManager;
    private Path pickupPath;
    private View tutorialView;
    private View locationTipView;
    /**
     * Rebuilt from zero by each ReloadTask on its background thread, then read in showItems to
     * choose between tutorial, empty view and list.
     */
    private int allCount2 = 0;

    /**
     * Starts at -1, so swipe-to-refresh is not re-enabled when scrolling settles until a scroll
     * has stored 0 here.
     */
    private int firstVisiblePosition = -1;
    /**
     * Non-null while a load is pending; reload() and resumeReload() start nothing while it is set.
     */
    private ReloadTask reloadTask;
    /**
     * ReloadTask polls this task and waits while it is running before resetting allCount2.
     */
    private CleanupTask cleanupTask = null;
    private AlbumAdapter adapter;
    private MediaListItem currentHeader;
    private DataManager dataRepository;
    /**
     * Checked between subsets by ReloadTask, which then returns the partly loaded source early;
     * resumeReload() clears it.
     */
    private volatile boolean stopRequested = false; // 停止要求 ( タスクとは別 )
    /**
     * Lets the onResume that follows an onActivityResult skip its data-ready callback exactly
     * once.
     */
    private boolean activityResultReceived = false; // onActivityResultが呼ばれたらtrue

    private WebView warningWebView;

    private BroadcastReceiver authReceiver;
    private Context authReceiverContext;

    public static PickupFragment newInstance() {
        return new PickupFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pickup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_pickup);
        // The pull must travel 400 pixels before onRefresh fires.
        swipeRefreshLayout.setDistanceToTriggerSync(400);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the refresh is only requested from
                // SyncRefresher, with argument 3, when pickup is enabled and the pager is on page
                // 2.
                swipeRefreshLayout.setRefreshing(false);
                if (BrowserSettings.isEnablePickup(getActivity())
                        && viewPager.getViewPager().getCurrentItem() == 2) {
                    SyncRefresher.getInstance(getActivity()).refresh(3);
                }

            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Any scroll that stores a value other than 0 in firstVisiblePosition disables
        // swipe-to-refresh, and it comes back only when scrolling goes idle with that value at 0,
        // so the pull gesture works only at the top.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (firstVisiblePosition == 0){
                        swipeRefreshLayout.setEnabled(true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePosition != 0){
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        tutorialView = view.findViewById(R.id.locationTutorial);
        locationTipView = view.findViewById(R.id.locationTip);
        warningWebView = (WebView)view.findViewById(R.id.gif_image_warning);
        // Every language other than Japanese gets the English asset.
        if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
            warningWebView.loadUrl("file:///android_asset/pickup_en.html");
        } else {
            warningWebView.loadUrl("file:///android_asset/pickup_jp.html");
        }

        recyclerView.setHasFixedSize(true);

        layoutManager = new LayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        MaterialViewPagerHelper.registerRecyclerView(getActivity(), recyclerView, scrollListener);

        // setLayerType exists only from API 11; the transparent background set next lets the
        // layout behind the page show through.
        if (Build.VERSION.SDK_INT >= 11) {
            warningWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        warningWebView.setBackgroundColor(0x00000000);

        // WebViewで画像を表示に幅を合わせる
        if (Build.VERSION.SDK_INT >= 19) {
            warningWebView.getSettings().setUseWideViewPort(true);
            warningWebView.getSettings().setLoadWithOverviewMode(true);
        } else {
            warningWebView.getSettings().setSupportZoom(false);
            warningWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }

        emptyView = (TextView) view.findViewById(R.id.no_content);
    }

    /**
     * Does nothing while an earlier load is still referenced or the fragment is detached. The
     * repository is fetched from the application on first use, and itemSet is always re-fetched
     * for ClusterAlbumSet.pickupAlbumPath, which resumeReload() later reuses as is.
     */
    public void reload() {
        if (reloadTask == null && isAdded()) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (dataRepository == null) {
                AppComponents app = (AppComponents) getActivity().getApplication();
                dataRepository = app.getDatabase();
            }
            pickupPath = ClusterAlbumSet.pickupAlbumPath;
            itemSet = dataRepository.getItemSource(pickupPath);
            reloadTask = new ReloadTask();
            ItemSource inputs[] = {itemSet};
            reloadTask.execute(inputs);
        }
    }

    /**
     * Returns a new empty list before the first load has created the adapter.
     */
    public ArrayList<MediaListItem> getHeaders() {
        if (adapter == null) {
            return new ArrayList<>();
        }
        return adapter.getItems();
    }

    /**
     * show=true hides list and tip and shows the tutorial; isVersion19OrOver picks the language's
     * pickup animation with the loading text, or fading_line.html with the refreshing text in both
     * languages. show=false shows the list and blanks warningWebView. Swipe-to-refresh is off
     * while the tutorial is up.
     */
    private void showTutorial(boolean show, boolean isVersion19OrOver) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(!show);
        }
        Log.i(TAG, "pickup showAnimation , show:" + show);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            tutorialView.setVisibility(View.VISIBLE);
            locationTipView.setVisibility(View.GONE);
            Log.i(TAG, "pickup showAnimation , do show it");
            TextView tutorialText = (TextView) tutorialView.findViewById(R.id.message);
            WebView gifImage = createTutorialWebView();
            if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
                if (isVersion19OrOver) {
                    tutorialText.setText(R.string.tutorial_pickup_loading);
                    gifImage.loadUrl("file:///android_asset/pickup_en.html");
                } else {
                    tutorialText.setText(R.string.tutorial_location_refreshing);
                    gifImage.loadUrl("file:///android_asset/fading_line.html");
                }
            } else {
                if (isVersion19OrOver) {
                    tutorialText.setText(R.string.tutorial_pickup_loading);
                    gifImage.loadUrl("file:///android_asset/pickup_jp.html");
                } else {
                    tutorialText.setText(R.string.tutorial_location_refreshing);
                    gifImage.loadUrl("file:///android_asset/fading_line.html");
                }
            }

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tutorialView.setVisibility(View.GONE);
            locationTipView.setVisibility(View.GONE);
            // Replacing the page with a blank one and stopping loading ends the warning animation
            // once the list is visible.
            warningWebView.loadUrl("about:blank");
            warningWebView.stopLoading();
        }
    }

    /**
     * Looks up the tutorial's gif_image WebView and applies the same layer, background and width
     * settings as warningWebView, again on every call.
     */
    private WebView createTutorialWebView() {
        WebView gifImage = (WebView)tutorialView.findViewById(R.id.gif_image);
        if (Build.VERSION.SDK_INT >= 11) {
            gifImage.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        gifImage.setBackgroundColor(0x00000000);

        // WebViewで画像を表示に幅を合わせる
        if (Build.VERSION.SDK_INT >= 19) {
            gifImage.getSettings().setUseWideViewPort(true);
            gifImage.getSettings().setLoadWithOverviewMode(true);
        } else {
            gifImage.getSettings().setSupportZoom(false);
            gifImage.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        return gifImage;
    }

    /**
     * Returns at once when detached. On the first check with a JSBV account enabled: if pickup is
     * enabled, a confirm dialog is shown and either button clears the first-check flag, hides the
     * tip and reloads; if pickup is disabled, only the tip is shown and the flag stays set, so the
     * check repeats next time. Otherwise a disabled pickup shows the tip and an empty view for a
     * null source, and an enabled one reloads.
     */
    public void updateCalendarState() {
        final Context context = getActivity();
        if(context == null)return;
        if (BrowserSettings.isFirstCheckPickup(context)
                && MainActivity.isJSBVAccountEnable(context)) {
            if (BrowserSettings.isEnablePickup(context)) {
                final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setIconVisibility(View.GONE);
                confirmDialog.setTitle(R.string.google_calendar_connection);
                confirmDialog.setSubTitle(R.string.tutorial_pickup_confirm);

                confirmDialog.setPositiveButton(R.string.login, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        BrowserSettings.setFirstCheckPickup(context, false);
                        // AuthTask with 2 checks for calendars first and may chain to
                        // authorization; the loading dialog stays until handleAuthResult dismisses
                        // it, while reload() runs alongside.
                        AuthTask authGCal = new AuthTask();
                        authGCal.execute(2);
                        LoadingDialog.show(context);

                        // locationTipを削除して状態をリロード
                        locationTipView.setVisibility(View.GONE);

                        reload();
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });

                confirmDialog.setNegativeButton(R.string.tutorial_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrowserSettings.setFirstCheckPickup(context, false);
                        confirmDialog.dismiss();

                        // locationTipを削除して状態をリロード
                        locationTipView.setVisibility(View.GONE);

                        reload();
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });

                confirmDialog.show();
            } else {
                locationTipView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                tutorialView.setVisibility(View.GONE);
            }
        } else {
            if (!BrowserSettings.isEnablePickup(context)) {
                recyclerView.setVisibility(View.GONE);
                tutorialView.setVisibility(View.GONE);
                locationTipView.setVisibility(View.VISIBLE);
                showEmptyView((ItemSource)null);
            } else {
                reload();
            }
        }

    }

    /**
     * 必要であればサブ区間登録画面を表示
     */
    public void showSubdivisionDialog() {
        //・1日1回のみ表示
        final Context context = getContext();
        if (context == null) return;

        final SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        // A missing key gives -1, which lies below today's start and therefore passes the
        // once-a-day test.
        final long lastShownTime = prefs.getLong("pref.key.subdivision_pickup_show_date", -1);
        // from and to span today in local time, 00:00:00.000 through 23:59:59.999; a stored time
        // inside that span means the dialog was already shown today.
        final Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarFrom.set(Calendar.MINUTE, 0);
        calendarFrom.set(Calendar.SECOND, 0);
        calendarFrom.set(Calendar.MILLISECOND, 0);
        long from = calendarFrom.getTimeInMillis();
        final Calendar calendarTo = Calendar.getInstance();
        calendarTo.set(Calendar.HOUR_OF_DAY, 23);
        calendarTo.set(Calendar.MINUTE, 59);
        calendarTo.set(Calendar.SECOND, 59);
        calendarTo.set(Calendar.MILLISECOND, 999);
        long to = calendarTo.getTimeInMillis();
        if (lastShownTime < from || lastShownTime > to) {

            // A first showing also needs the show_time counter at 5 or more; after any earlier
            // showing only the daily rule applies. The counter is only read here.
            if (lastShownTime >= 0 ||
                    prefs.getInt("pref.key.subdivision_pickup_show_time", 0) >= 5) {
                // Candidates come from two listClusters queries; the first cluster passing
                // shouldShowCluster gets the dialog, the time is saved and the loop stops, so at
                // most one dialog per call.
                List<Cluster> clusters = new ArrayList<>();
                clusters.addAll(ClusterDao.listClusters(context, 2, 1));
                clusters.addAll(ClusterDao.listClusters(context, 2, 2));

                for (Cluster cluster : clusters) {
                    if (shouldShowCluster(cluster.mode, cluster)) {
                        new SubdivisionDialog(cluster).show(getFragmentManager(), "subdivision_pickup");
                        AppUtils.getDefaultPrefs(context).edit()
                                .putLong("pref.key.subdivision_pickup_show_date", System.currentTimeMillis())
                                .apply();
                        break;
                    }
                }
            }
        }
    }

    /**
     * False when a cluster with the subdivision name already exists for the same type and mode, or
     * when JsbvClient counts fewer than 100 media for this cluster's server id (99 fails, 100
     * passes); otherwise the per-target due time decides.
     */
    private boolean shouldShowCluster(
            final int mode,
            final Cluster cluster) {
        String subdivisionName = SubdivisionDialog.getSubdivisionName(getContext(), cluster);
        if (ClusterDao.hasClusterWithName(getContext(), cluster.clusterType, cluster.mode, subdivisionName)) {
            return false;
        }

        final String estimationTarget = cluster.estimationTarget;
        final long serverId = cluster.serverId;
        final Long clusterIds[] = {serverId};

        long count = JsbvClient.countClusterMediaByIds(getContext(), Integer.valueOf(mode), clusterIds);

        if (count < 100) {
            return false;
        }

        return isNextShowDue(getContext(), mode, estimationTarget);
    }

    /**
     * The key is built from estimationTarget and mode, so each pair has its own due time. A
     * missing key reads as 0, which is never after now, so a pair that was never scheduled is
     * always due.
     */
    private boolean isNextShowDue(final Context context, final int mode, final String estimationTarget) {
        final SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        final long dueTime =
                prefs.getLong("pref.key.subdivision_next_show_date_" + estimationTarget + "_" + mode, 0L);
        if (dueTime <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * サブセットのアイテム数を数えて allCount2 に加算する
     */
    private class CleanupTask extends AsyncTask<ItemSource, Object, ItemSource> {
        PickupFragment owner;

        @Override
        protected ItemSource doInBackground(ItemSource... params) {
            return computeCounts(params);
        }

        @Override
        protected void onPostExecute(ItemSource itemSource) {
            clearTask(itemSource);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reloads the source and then each subset, adding each subset's count into
         * owner.allCount2; cancellation between subsets returns null.
         */
        protected ItemSource computeCounts(ItemSource... adapter) {
            ItemSource itemSource = adapter[0];
            itemSource.getLastModified();
            for (int i = 0; i < itemSource.getCapacity(); i++) {
                if (isCancelled()) {
                    return null;
                }
                itemSource.getItemAt(i).getLastModified();
                owner.allCount2 += itemSource.getItemAt(i).getCount();
            }
            return itemSource;
        }

        /**
         * A cancelled task leaves owner.cleanupTask as it is.
         */
        protected void clearTask(ItemSource adapter) {
            if (isCancelled()) {
                return;
            }
            owner.cleanupTask = null;
        }
    }

    private class ReloadTask extends AsyncTask<ItemSource, Object, ItemSource> {
        @Override
        protected ItemSource doInBackground(ItemSource... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(ItemSource itemSource) {
            showItems(itemSource);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected ItemSource loadItems(ItemSource... itemSources) {
            // Polls every 100 ms until a running cleanupTask finishes or this task is cancelled,
            // so the two never add into allCount2 at once. cancel(true) interrupts the sleep, and
            // the loop then ends because isCancelled() is true.
            while (cleanupTask != null && cleanupTask.getStatus() == Status.RUNNING && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            allCount2 = 0;
            enabled = true;
            ItemSource itemSource = itemSources[0];
            itemSource.getLastModified();
            Log.i(TAG, " start doInBackground set count: " + itemSource.getCapacity());

            // A cancelled task's null goes to onCancelled, not showItems. On a stop request the
            // source returns with only subsets before index i reloaded and counted, so allCount2
            // is partial; e.g. stopping at i=2 counts subsets 0 and 1 only.
            for (int i = 0; i < itemSource.getCapacity(); i++) {
                if (isCancelled()) {
                    return null;
                }
                if (stopRequested) {
                    return itemSource;
                }
                itemSource.getItemAt(i).getLastModified();
                allCount2 += itemSource.getItemAt(i).getCount();
            }

            Log.i(TAG, "reload pickup doInBackground end , mAllCount:" + allCount2);

            return itemSource;
        }

        /**
         * Skipped once cancelled, which also leaves reloadTask set. The adapter is created on the
         * first load and reused through setData afterwards.
         */
        protected void showItems(ItemSource itemSource) {
            if (isCancelled()) {
                return;
            }

            if (adapter == null) {
                adapter = new AlbumAdapter(PickupFragment.this, itemSource);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setData(itemSource);
                adapter.notifyDataSetChanged();
            }

            recyclerView.setAdapter(adapter);

            if (listener != null) {
                listener.onItemsLoaded(PickupFragment.this, itemSource);
            }

            Log.i(TAG, "pickup onPostExecute end , mAllCount:" + allCount2);

            // Non-JSBV accounts always get showEmptyView with the loaded source. With a JSBV
            // account and a sum of 0, the flag from hasNoPickupLogVersions picks the empty view
            // for a null source when false, or the tutorial plus the sample header when true; a
            // sum above 0 shows the list. E.g. three empty subsets with the flag true show the
            // loading tutorial.
            boolean isJSBVAccount = BrowserSettings.isJsbvAccount(getContext());

            if (!isJSBVAccount) {
                showEmptyView(itemSource);
            } else if(isJSBVAccount) {
                boolean isVersion19OrOver = AppUtils.hasNoPickupLogVersions(getActivity());
                if (allCount2 == 0 && !isVersion19OrOver) {
                    showEmptyView((ItemSource) null);
                } else if (allCount2 == 0) {
                    showTutorial(true, isVersion19OrOver);
                    showDefaultHeader(viewPager);
                } else {
                    showTutorial(false, isVersion19OrOver);
                    showEmptyView(itemSource);
                }
            }
            // Cleared last so a reload() issued while items were being shown is ignored, not
            // overlapped.
            reloadTask = null;
        }
    }

    /**
     * Registered through MaterialViewPagerHelper.registerRecyclerView in onViewCreated, alongside the list's own listener.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // With no items there is no header to track, so currentHeader keeps its last value.
            if (adapter == null || adapter.getItemCount() == 0) {
                return;
            }

            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            layoutManager.findLastVisibleItemPosition();
            // The listener hears of a change only when the item's source differs from the current
            // one, or either item is null; moving between items of one source stays silent, though
            // currentHeader is still replaced.
            MediaListItem header = adapter.getItem(firstVisiblePosition);
            if (header == currentHeader) {
                // ヘッダの状態に変化がないときは何もしない
                return;
            }
            if (header == null || currentHeader == null
                    || header.source != currentHeader.source) {
                Log.d(TAG, "onHeaderChanged " + (header == null ? "" : header.source.getTitle()));
                if (listener != null) {
                    listener.onHeaderChanged(header == null ? null : header.source);
                }
            }
            currentHeader = header;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // When scrolling settles, viewPager.a() is called if the list is empty, or if item 0
            // is laid out with its top at y >= 0, meaning the list sits at its very top. Lookup
            // failures are logged and ignored.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (adapter == null || adapter.getItemCount() == 0) {
                    if (viewPager != null) {
                        viewPager.a();
                    }
                    return;
                }
                try {
                    View firstVisibleView = layoutManager.findViewByPosition(0);

                    if (firstVisibleView != null && firstVisibleView.getY() >= 0 && viewPager != null) {
                        viewPager.a();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // onActivityResultを経由していないときは読み込みを要求する
        if (activityResultReceived == false){
            Callback callback = getCallback();
            if (callback != null) {
                callback.onDataReady();
            }
        }

        // Reset on every resume, so one onActivityResult suppresses only the next callback.
        activityResultReceived = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityResultReceived = true;
    }

    @Override
    public void onDestroy() {
        // Unfinished tasks are cancelled with interruption and dropped; a finished task's
        // reference is left in place.
        if (reloadTask != null) {
            if (reloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                reloadTask.cancel(true);
                reloadTask = null;
            }
        }

        if (cleanupTask != null) {
            if (cleanupTask.getStatus() != AsyncTask.Status.FINISHED) {
                cleanupTask.cancel(true);
                cleanupTask = null;
            }
        }
        unregisterAuthReceiver();
        super.onDestroy();
    }

    private void unregisterAuthReceiver() {
        if (authReceiver != null) {
            authReceiverContext.unregisterReceiver(authReceiver);
            authReceiver = null;
            authReceiverContext = null;
        }
    }

    @Override
    public void showDefaultHeader(MaterialViewPager viewPager) {
        if (viewPager == null) return;
        // Uses the pickup_sample drawable with 300 as the second argument when no album header
        // applies.
        viewPager.a(R.drawable.pickup_sample, 300);
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /**
     * Unlike reload(), this checks neither isAdded nor the path and re-runs with the existing
     * itemSet, so an earlier reload() must have set it.
     */
    public void resumeReload() {
        stopRequested = false;
        if (reloadTask == null) {
            if (dataRepository == null) {
                AppComponents app = (AppComponents) getActivity().getApplication();
                dataRepository = app.getDatabase();
            }
            reloadTask = new ReloadTask();
            ItemSource inputs[] = {itemSet};
            reloadTask.execute(inputs);
        }
    }

    /**
     * requestType keeps the step that ran so onPostExecute can react. Type 2 succeeds when at
     * least one calendar is returned; on failure handleAuthResult starts type 1, which runs
     * authorization. Any other type returns true.
     */
    private class AuthTask extends AsyncTask<Integer, Integer, Boolean> {

        int requestType = 0;
        final Activity activity = getActivity();

        @Override
        protected Boolean doInBackground(Integer... params) {
            return runAuthStep(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleAuthResult(result);
        }

        protected Boolean runAuthStep(Integer... params) {
            int type = params[0];
            requestType = type;
            if (type == 1) {
                Boolean r = true;
                Log.d(TAG, "JSBVClient.authGcal with requestCode:1");

                // Android5.0以前では、ここで直接起動する。
                unregisterAuthReceiver();
                authReceiverContext = activity;
                authReceiver = new BroadcastReceiver(){

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.d("MainActivity", "onReceive BROADCAST_ACTION_AUTH_OK");
                        unregisterAuthReceiver();
                        if (Build.VERSION.SDK_INT <= 20) {
                            Intent i = new Intent(getActivity(), CalendarSetting.class);
                            getActivity().startActivity(i);
                        }
                    }

                };
                activity.registerReceiver(authReceiver, new IntentFilter("broadcast_action_auth_ok"));

                JsbvClient.AuthPrefsResult aur =
                        JsbvClient.fetchAuthPrefs(activity);

                // The result is the authorized flag; the auth screen opens with request code 1
                // only when authorized and an auth URL is present.
                r = aur.enabled;
                if (aur.enabled && aur.authUrl != null) {
                    Intent intent = new Intent();
                    intent.setClass(activity, GoogleCalendarAuthActivity.class);
                    intent.putExtra("extra.auth.url", aur.authUrl);
                    activity.startActivityForResult(intent, 1);
                }

                return r;
            } else if (type == 2) {

                List<CalendarInfo> calendars = JsbvClient.fetchGoogleCalendars(activity);
                return calendars != null && calendars.size() != 0;
            }

            return true;
        }


        /**
         * Type 1 failure shows an untitled error dialog with only a close button. Type 2 success
         * opens CalendarSetting with request code 106; failure shows the loading dialog again and
         * starts type 1, e.g. an empty calendar list leads to authorization.
         */
        protected void handleAuthResult(Boolean result) {
            LoadingDialog.dismissIfShowing();
            if (getActivity() == null) return;
            Log.d(TAG, "onPostExecute type:"+requestType+",result:"+result);
            switch(requestType){
                case 1:
                    if (!result) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                        confirmDialog.setSubTitle(R.string.google_account_connect_fail);
                        confirmDialog.setIconVisibility(View.GONE);
                        confirmDialog.setTitleVisibility(View.GONE);
                        confirmDialog.hidePositiveButton();

                        confirmDialog.setNegativeButton(R.string.tutorial_close, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        });

                        confirmDialog.show();
                    }
                    break;
                case 2:
                    if (result) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), CalendarSetting.class);
                        getActivity().startActivityForResult(intent, 106);
                    } else {
                        AuthTask authGCal = new AuthTask();
                        authGCal.execute(1);
                        LoadingDialog.show(getActivity());
                    }
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }
    }
}
