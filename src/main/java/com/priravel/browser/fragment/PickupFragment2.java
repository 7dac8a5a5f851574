/*
 * Shows the people album as a sectioned list, loading it on a background AsyncTask and then
 * choosing between the list, a tutorial animation and a location warning. startLoad or resumeLoad
 * starts PickupLoadTask, which sums the sort order of every item into allCount3 and checks for
 * stored home addresses. showResult then binds the adapter, notifies the listener and picks the
 * panel from account type, settings, allCount3 and face group logs. Two scroll listeners share the
 * list: one reports section changes to the listener, and the other allows pull to refresh only
 * while the first item is at the top. onDestroy cancels unfinished tasks.
 */
package com.priravel.browser.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.priravel.browser.widget.AlbumAdapter;
import com.priravel.browser.widget.MediaListItem;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.HomeLocation;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.util.LocaleUtils;

public class PickupFragment2 extends HeadImageFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "l";

    private View locationTutorialView;
    private View locationTipView;

    private Path selectedPath;
    private WebView warningWebView;
    private TextView warningText;
    private PickupLoadTask loadTask;
    private DataManager dataSource;
    private AlbumAdapter adapter;
    private MediaListItem currentHeader;
    /**
     * Sum of getSortOrder over the loaded items; a value of zero selects the tutorial or empty
     * branches in showResult.
     */
    private int allCount3 = 0;

    /**
     * Volatile because the UI thread sets it while the load task reads it on its worker thread.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Set by onActivityResult so that the onResume which follows skips callback.onDataReady once.
     */
    private boolean resultReturned = false;

    /**
     * When scrolling stops with an empty list, or with the first item's top at y 0 or lower, this
     * calls viewPager.a(). onScrolled reports section changes to the listener.
     */
    private RecyclerView.OnScrollListener headerScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (adapter == null || adapter.getItemCount() == 0) {
                    if (viewPager != null) viewPager.a();
                    return;
                }
                try {
                    // findViewByPosition returns null once position 0 has scrolled off the layout,
                    // so the call below runs only while the first item is laid out.
                    View topView = layoutManager.findViewByPosition(0);
                    if (topView != null && topView.getY() >= 0) {
                        if (viewPager != null) viewPager.a();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (adapter == null || adapter.getItemCount() == 0) return;
            int pos = layoutManager.findFirstVisibleItemPosition();
            MediaListItem item = adapter.getItem(pos);
            // The same item as last time gives nothing to report.
            if (item == currentHeader) return;

            // Fires only on a change of section. Example: moving from the first to the second item
            // of source S sends nothing, while reaching an item of source T sends T. A null item
            // sends null.
            if (item == null || currentHeader == null || item.source != currentHeader.source) {
                Log.d(TAG, "onHeaderChanged " + (item == null ? "" : item.source.getTitle()));
                if (PickupFragment2.this.listener != null)
                    PickupFragment2.this.listener.onHeaderChanged(item == null ? null : item.source);
            }
            // Updated even when no callback fired, so the next comparison uses the latest item.
            currentHeader = item;
        }
    };

    private LayoutManager layoutManager;

    /**
     * Stays at -1 until the first scroll event, so pull to refresh keeps its initial state until
     * the list is scrolled.
     */
    private int firstVisiblePosition = -1;

    public static PickupFragment2 newInstance() {
        return new PickupFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pickup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_pickup);
        swipeRefreshLayout.setDistanceToTriggerSync(400);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once, and the sync below runs without it.
                PickupFragment2.this.swipeRefreshLayout.setRefreshing(false);
                // Calls refresh(4) only when location is enabled and the view pager shows the page
                // at index 3; any other pull does nothing.
                if (BrowserSettings.isEnableLocation(PickupFragment2.this.getActivity()) && viewPager.getViewPager().getCurrentItem() == 3) {
                    SyncRefresher.getInstance(PickupFragment2.this.getActivity()).refresh(4);
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Turns pull to refresh back on only once the list comes to rest with the first
                // item at the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisiblePosition == 0)
                    swipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // Any scroll away from position 0 disables pull to refresh, so the gesture scrolls
                // the list instead.
                if (firstVisiblePosition != 0) swipeRefreshLayout.setEnabled(false);
            }
        });

        locationTutorialView = view.findViewById(R.id.locationTutorial);
        locationTipView = view.findViewById(R.id.locationTip);
        warningText = (TextView) locationTipView.findViewById(R.id.message_warning);
        warningText.setText(R.string.people_warn);
        warningWebView = (WebView) view.findViewById(R.id.gif_image_warning);
        // Any language other than Japanese gets the English page.
        if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
            warningWebView.loadUrl("file:///android_asset/people_en.html");
        } else {
            warningWebView.loadUrl("file:///android_asset/people_jp.html");
        }

        recyclerView.setHasFixedSize(true);
        layoutManager = new LayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        MaterialViewPagerHelper.registerRecyclerView(getActivity(), recyclerView, headerScrollListener);

        // Software rendering and a transparent background; createTutorialWebView repeats the same
        // setup for the tutorial page.
        warningWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        warningWebView.setBackgroundColor(Color.TRANSPARENT);
        // KitKat and later fit the page to the view width, while older versions get a single
        // column layout without zoom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            warningWebView.getSettings().setUseWideViewPort(true);
            warningWebView.getSettings().setLoadWithOverviewMode(true);
        } else {
            warningWebView.getSettings().setSupportZoom(false);
            warningWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        emptyView = (TextView) view.findViewById(R.id.no_content);
        emptyView.setText(R.string.no_content_backup_people);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void startLoad() {
        // Only one load runs at a time; showResult or onDestroy clears loadTask.
        if (loadTask != null) return;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (dataSource == null)
            dataSource = ((AppComponents) getActivity().getApplication()).getDatabase();

        // Always loads the people album, and itemSet keeps this source for resumeLoad.
        selectedPath = ClusterAlbumSet.peopleAlbumPath;
        itemSet = dataSource.getItemSource(selectedPath);
        loadTask = new PickupLoadTask();
        loadTask.execute(itemSet);
    }

    public void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        locationTutorialView.setVisibility(View.GONE);
        locationTipView.setVisibility(View.VISIBLE);
        loadWarningPage();

        // The cast picks the ItemSource overload of showEmptyView for the null argument.
        showEmptyView((ItemSource) null);
    }

    private void loadWarningPage() {
        if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
            warningWebView.loadUrl("file:///android_asset/people_en.html");
        } else {
            warningWebView.loadUrl("file:///android_asset/people_jp.html");
        }
    }

    public ArrayList<MediaListItem> getHeaderItems() {
        // Until the first load completes there is no adapter, so callers get an empty list.
        if (adapter == null) return new ArrayList<>();
        return adapter.getItems();
    }

    private class PickupLoadTask extends AsyncTask<ItemSource, Void, ItemSource> {

        /**
         * Computed on the worker thread in doLoad and read in showResult on the UI thread.
         */
        private boolean hasStoredAccounts;

        @Override
        protected ItemSource doInBackground(ItemSource... itemSources) {
            return doLoad(itemSources);
        }

        @Override
        protected void onPostExecute(ItemSource source) {
            showResult(source);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected ItemSource doLoad(ItemSource... itemSources) {
            // wait until a running clear task has finished
            while ((clearTask != null) && (clearTask.getStatus() == Status.RUNNING)) {
                if (isCancelled()) {
                    break;
                }
                try {
                    // Polls every 100 ms. cancel(true) interrupts the sleep, which is only logged,
                    // and the isCancelled check above then ends the wait.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reset at the start of each run so that every load counts from zero.
            allCount3 = 0;
            enabled = true;
            ItemSource o = itemSources[0];
            o.getLastModified();
            Log.i(TAG, " start doInBackground set count: " + o.getCapacity());
            // Example: three items with sort orders 2, 0 and 5 give allCount3 a value of 7.
            for (int cnt = 0; cnt < o.getCapacity(); cnt++) {
                if (isCancelled()) // quit when cancel flag is true
                    return null;
                // A requested stop keeps the partial count and still returns the source, whereas a
                // cancel returns null.
                if (cancelRequested)
                    break;
                o.getItemAt(cnt).getLastModified();
                allCount3 += o.getItemAt(cnt).getSortOrder();
            }
            Log.i(TAG, "reload pickup doInBackground end , mAllCount:" + allCount3);

            // Stored addresses in preferences are checked first; user homes are fetched through
            // JsbvClient only when that string is empty or absent.
            hasStoredAccounts = !TextUtils.isEmpty(AppUtils.getDefaultPrefs(getContext()).getString("key.stored.addresses", null));
            if (!hasStoredAccounts) {
                List<HomeLocation> homes = JsbvClient.fetchUserHomes(getContext());
                // A null or empty home list means there are no stored accounts.
                hasStoredAccounts = homes != null && homes.size() > 0;
            }
            return o;
        }

        protected void showResult(ItemSource source) {
            if (isCancelled())
                return;

            // The first result creates and attaches the adapter; later loads swap its data and
            // scroll back to the top.
            if (adapter == null) {
                adapter = new AlbumAdapter(PickupFragment2.this, source);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setData(source);
                adapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(0);
            }

            if (listener != null) listener.onItemsLoaded(PickupFragment2.this, source);

            Log.i(TAG, "pickup onPostExecute end , mAllCount:" + allCount3);
            // Non-JSBV accounts show the list's empty state. For JSBV accounts with location,
            // pickup and stored addresses, allCount3 0 with hasNoFaceGroupLogs false shows the
            // empty view, 0 with it true shows the tutorial and sample header, and a nonzero count
            // shows the list. Lacking any of the three conditions shows the location warning.
            if (!BrowserSettings.isJsbvAccount(getContext())) {
                showEmptyView(source);
            } else {
                boolean hasNoFaceGroupLogs = AppUtils.hasNoFaceGroupLogVersions(getActivity());

                boolean storePermissionGranted = BrowserSettings.isEnablePickup(getActivity());
                boolean locationAccuracyGranted = BrowserSettings.isEnableLocation(getActivity());

                if (locationAccuracyGranted && storePermissionGranted && hasStoredAccounts) {
                    if (allCount3 == 0 && !hasNoFaceGroupLogs) {
                        showDefaultHeader(null);
                        showEmptyView((ItemSource) null);
                    } else if (allCount3 == 0) {
                        showAnimation(true, hasNoFaceGroupLogs);
                        showDefaultHeader(viewPager);
                    } else {
                        showAnimation(false, hasNoFaceGroupLogs);
                        showEmptyView(source);
                    }
                } else {
                    showEmptyState();
                }
            }
            // Cleared only at the end of a full run, so the next startLoad or resumeLoad can start
            // a new task.
            loadTask = null;

        }
    }

    private void showAnimation(boolean show, boolean hasNoFaceGroupLogVersion) {
        // Pull to refresh stays disabled while the tutorial shows.
        if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(!show);
        Log.i(TAG, "pickup showAnimation , show:" +
                show);
        if (show) {
            recyclerView.setVisibility(View.GONE);

            locationTutorialView.setVisibility(View.VISIBLE);
            locationTipView.setVisibility(View.GONE);
            Log.i(TAG, "pickup showAnimation , do show it");

            final TextView messageView = (TextView) locationTutorialView.findViewById(R.id.message);

            final WebView gifImage = createTutorialWebView();

            // True hasNoFaceGroupLogVersion shows the loading message with the people page for the
            // locale. False shows the refreshing message with fading_line.html in either language.
            if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
                if (hasNoFaceGroupLogVersion) {
                    messageView.setText(R.string.tutorial_people_loading);
                    gifImage.loadUrl("file:///android_asset/people_en.html");
                } else {
                    messageView.setText(R.string.tutorial_location_refreshing);
                    gifImage.loadUrl("file:///android_asset/fading_line.html");
                }
            } else {
                if (hasNoFaceGroupLogVersion) {
                    messageView.setText(R.string.tutorial_people_loading);
                    gifImage.loadUrl("file:///android_asset/people_jp.html");
                } else {
                    messageView.setText(R.string.tutorial_location_refreshing);
                    gifImage.loadUrl("file:///android_asset/fading_line.html");
                }
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            locationTutorialView.setVisibility(View.GONE);
            locationTipView.setVisibility(View.GONE);
            // Blanks and stops the warning page once the list is visible.
            warningWebView.loadUrl("about:blank");
            warningWebView.stopLoading();
        }
    }

    private WebView createTutorialWebView() {
        WebView gifImage = (WebView) locationTutorialView.findViewById(R.id.gif_image);
        // setLayerType needs Honeycomb or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gifImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        gifImage.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            gifImage.getSettings().setUseWideViewPort(true);
            gifImage.getSettings().setLoadWithOverviewMode(true);
        } else {
            gifImage.getSettings().setSupportZoom(false);
            gifImage.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        return gifImage;
    }

    /**
     * Does nothing without an activity or without a JSBV account. With location disabled, it shows
     * the warning panel instead of loading.
     */
    public void checkAccountAndLoad() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (MainActivity.isJSBVAccountEnable(activity)) {
            if (BrowserSettings.isEnableLocation(activity)) {
                startLoad();
            } else {
                recyclerView.setVisibility(View.GONE);
                locationTutorialView.setVisibility(View.GONE);
                locationTipView.setVisibility(View.VISIBLE);
                loadWarningPage();

                showEmptyView((ItemSource) null);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs just before onResume when the user returns from a started
        // activity, so that return does not trigger onDataReady.
        if (!resultReturned) {
            final Callback callback = getCallback();
            if (callback != null) {
                callback.onDataReady();
            }
        }

        // Reset so that later resumes notify again.
        resultReturned = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultReturned = true;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Only an unfinished task is cancelled, with interrupt, and cleared; the reference to
            // a finished task is left in place.
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }


        if (clearTask != null) {
            if (clearTask.getStatus() != AsyncTask.Status.FINISHED) {
                clearTask.cancel(true);
                clearTask = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void showDefaultHeader(MaterialViewPager viewPager) {
        // A null pager, as showResult passes in its empty branch, leaves the header unchanged.
        if (viewPager == null) return;
        viewPager.a(R.drawable.people_sample, 300);
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    /**
     * Setting this stops a running load's counting loop after the current item; resumeLoad clears
     * it again.
     */
    public void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    /**
     * doLoad waits while this task is running.
     */
    private PickupClearTask clearTask = null;

    private class PickupClearTask extends AsyncTask<ItemSource, Void, ItemSource> {

        /**
         * The fragment whose allCount3 clearLoad adds to and whose clearTask onClearComplete
         * clears.
         */
        PickupFragment2 owner;

        @Override
        protected ItemSource doInBackground(ItemSource... itemSources) {
            return clearLoad(itemSources);
        }

        @Override
        protected void onPostExecute(ItemSource source) {
            onClearComplete(source);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected ItemSource clearLoad(ItemSource... itemSources) {

            ItemSource o = itemSources[0];
            o.getLastModified();
            // The same per-item sum as doLoad, but added onto the current count without resetting
            // it first.
            for (int cnt = 0; cnt < o.getCapacity(); cnt++) {
                if (isCancelled()) // quit when cancel flag is true
                    return null;
                o.getItemAt(cnt).getLastModified();
                owner.allCount3 += o.getItemAt(cnt).getSortOrder();
            }
            return o;
        }

        protected void onClearComplete(ItemSource source) {
            if (isCancelled())
                return;

            // Clearing the reference means doLoad no longer waits on this task.
            owner.clearTask = null;

        }
    }

    public void resumeLoad() {
        // Lets the counting loop run to completion again.
        cancelRequested = false;
        if (loadTask == null) {
            if (dataSource == null)
                dataSource = ((AppComponents) getActivity().getApplication()).getDatabase();
            loadTask = new PickupLoadTask();
            // Reloads whatever itemSet currently holds, which startLoad sets to the people album
            // source.
            loadTask.execute(itemSet);
        }
    }
}
