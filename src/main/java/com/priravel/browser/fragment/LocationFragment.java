/*
 * Shows the location album list. reload() fetches the item source at the location path from the
 * app's DataManager and starts a ReloadTask. That task walks every item off the main thread, sums
 * their sort orders into allCount, and binds the result to an AlbumAdapter on the RecyclerView.
 * Whether the list, a loading panel with a locale-specific page, or a tip is visible depends on
 * the location setting, the tutorial setting and whether allCount is zero. checkCountrySetting
 * gates reloading behind a location check and a one-time country confirmation that may first
 * request permission. Scroll listeners keep pull-to-refresh enabled only at the top and report
 * header changes to the listener.
 */
package com.priravel.browser.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.priravel.browser.R;
import com.priravel.browser.SyncRefresher;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.Path;
import com.priravel.browser.settings.BrowserSettings;
import com.priravel.browser.settings.CountrySetting;
import com.priravel.browser.settings.DetailSetting;
import com.priravel.browser.widget.AlbumAdapter;
import com.priravel.browser.widget.ConfirmDialog;
import com.priravel.browser.widget.MediaListItem;
import com.priravel.browser.widget.SubdivisionDialog;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.milarix.util.LocaleUtils;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.database2.ClusterDao;
import jp.co.milarix.jsbv.helper.AppUtils;

public class LocationFragment extends HeadImageFragment implements
        AdapterView.OnItemClickListener {

    private static final String TAG = "h";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 10;

    private LayoutManager layoutManager;

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    /**
     * Non-null while a reload is pending. reload() and resumeLoad() start a new task only when
     * this is null, and showLocations clears it, so at most one reload runs at a time.
     */
    private ReloadTask reloadTask;
    /**
     * Polled by loadLocations, which sleeps in 100 ms steps while this task is still running.
     */
    private PreloadTask preloadTask;
    private AlbumAdapter adapter;
    /**
     * Header found at the anchor position on the last scroll; it is compared by reference so the
     * listener hears only of real changes.
     */
    private MediaListItem currentHeader;
    private View tutorialView;
    private View tipView;
    private WebView warningWebView;
    private Path locationPath;
    private String countryCode;
    private DataManager repository = null;
    /**
     * Updated on every scroll. It starts at -1, so an idle state before any scroll does not
     * re-enable pull-to-refresh.
     */
    private int firstVisiblePosition = -1;
    /**
     * When true, loadLocations stops walking items early and returns the source with a partial
     * allCount; resumeLoad sets it back to false.
     */
    private volatile boolean cancelLoad = false;
    /**
     * Set by onActivityResult and consumed by the next onResume, so that one resume skips the
     * callback.
     */
    private boolean resultReturned = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_location);
        // Pull distance in pixels before a refresh triggers.
        swipeRefreshLayout.setDistanceToTriggerSync(400);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once. A sync refresh is requested only when location is
                // enabled and the pager is on page index 1.
                swipeRefreshLayout.setRefreshing(false);
                if (BrowserSettings.isEnableLocation(getActivity()) && viewPager.getViewPager().getCurrentItem() == 1) {
                    SyncRefresher.getInstance(getActivity()).refresh(2);
                }
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Refresh is re-enabled only once scrolling stops with position 0 first.
                // onScrolled disables it whenever the first position moves off 0, so pulling
                // cannot trigger a refresh mid-list.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisiblePosition == 0) {
                    swipeRefreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (firstVisiblePosition != 0) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
        
        tutorialView = rootView.findViewById(R.id.locationTutorial);
        tipView = rootView.findViewById(R.id.locationTip);
        warningWebView = (WebView)rootView.findViewById(R.id.gif_image_warning);
        // Every language other than Japanese gets the English page.
        if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
            warningWebView.loadUrl("file:///android_asset/location_en.html");
        } else {
            warningWebView.loadUrl("file:///android_asset/location_jp.html");
        }

        recyclerView.setHasFixedSize(true);
        layoutManager = new LayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // scrollListener is registered through the pager helper, separately from the listener set
        // above.
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), recyclerView, scrollListener);

        // Same WebView setup as getTutorialWebView: software layer from API 11 and a transparent
        // background. From API 19 it uses a wide viewport with overview mode; below that, zoom is
        // off with a single-column layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            warningWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        warningWebView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            warningWebView.getSettings().setUseWideViewPort(true);
            warningWebView.getSettings().setLoadWithOverviewMode(true);
        } else {
            warningWebView.getSettings().setSupportZoom(false);
            warningWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }

        emptyView = (TextView) rootView.findViewById(R.id.no_content);
    }

    /**
     * Returns an empty list until the first reload has created the adapter, so callers get a list
     * even before any data loads.
     */
    public ArrayList<MediaListItem> getHeaders() {
    	if (adapter == null) {
    		return new ArrayList<>();
    	}
    	return adapter.getItems();
    }

    /**
     * Does nothing while a reload is in flight. The repository is fetched lazily from the
     * application, which must be an AppComponents, and itemSet is re-read from the location path
     * on every call before the task starts.
     */
    public void reload() {
        if (reloadTask == null) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

            if (repository == null) {
                AppComponents app = (AppComponents) getActivity().getApplication();
                repository = app.getDatabase();
            }
            locationPath = ClusterAlbumSet.locationAlbumPath;
            itemSet = repository.getItemSource(locationPath);
            reloadTask = new ReloadTask();
            reloadTask.execute(itemSet);
        }
    }

    /**
     * With isLoading, the list is hidden and the tutorial panel shown. firstTime chooses the
     * loading text with the localized location page; otherwise it chooses the refreshing text with
     * the fading-line page. Refresh stays disabled while loading.
     */
    private void setLoadingState(boolean isLoading, boolean firstTime) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(!isLoading);
        }
        if (isLoading) {
            recyclerView.setVisibility(View.GONE);
            tutorialView.setVisibility(View.VISIBLE);
            TextView message = (TextView)tutorialView.findViewById(R.id.message);
            WebView view = getTutorialWebView();
            if (!LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
                if (firstTime) {
                    message.setText(R.string.tutorial_location_loading);
                    view.loadUrl("file:///android_asset/location_en.html");
                } else {
                    message.setText(R.string.tutorial_location_refreshing);
                    view.loadUrl("file:///android_asset/fading_line.html");
                }
            } else {
                if (firstTime) {
                    message.setText(R.string.tutorial_location_loading);
                    view.loadUrl("file:///android_asset/location_jp.html");
                } else {
                    message.setText(R.string.tutorial_location_refreshing);
                    view.loadUrl("file:///android_asset/fading_line.html");
                }
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tutorialView.setVisibility(View.GONE);
            // Leaving the loading state blanks the warning page and stops it loading.
            warningWebView.loadUrl("about:blank");
            warningWebView.stopLoading();
        }
    }

    /**
     * Looks up the tutorial WebView and reapplies its layer, background and layout settings on
     * each call.
     */
    private WebView getTutorialWebView() {
        WebView view = (WebView)tutorialView.findViewById(R.id.gif_image);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        view.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.getSettings().setUseWideViewPort(true);
            view.getSettings().setLoadWithOverviewMode(true);
        } else {
            view.getSettings().setSupportZoom(false);
            view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The dialog opens whatever the grant result. Permission checking is skipped here, so a
        // denial cannot trigger another request in a loop.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                showCountryDialog(false);
                break;
        }
    }

    /**
     * show=true leaves only the tip visible and calls showEmptyView with null. false shows the
     * list and hides both the tutorial and the tip.
     */
    private void showTip(boolean show) {
        if (show) {
            recyclerView.setVisibility(View.GONE);
            tutorialView.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
            showEmptyView(null);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tutorialView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
        }
    }

    /**
     * When checkPermisson is true and permission is missing, this only requests it and returns;
     * onRequestPermissionsResult reopens the dialog with false. The countryCode field holds the
     * code named in the message, so both buttons act on that same code.
     */
    private void showCountryDialog(boolean checkPermisson) {
        if (checkPermisson) {
            if (!DetailSetting.hasLocationPermission(getActivity())) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                return;
            }
        }
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setIconVisibility(View.GONE);
        confirmDialog.setTitle(R.string.country_setting_1);
        countryCode = BrowserSettings.getCountrySetting(getActivity());
        // An empty stored code falls back to the device default country.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = DetailSetting.getLiveCountryCode(getActivity());
        }
        // A Japanese UI shows the country name in the default locale; every other language shows
        // it in US English.
        String countryName = LocaleUtils.defaultLocale().getLanguage().equals("ja")
                ? CountrySetting.getLocaleForCountry(countryCode).getDisplayCountry()
                : CountrySetting.getLocaleForCountry(countryCode).getDisplayCountry(Locale.US);
        confirmDialog.setSubTitle(String.format(getActivity().getString(R.string.country_change_confirm),
                countryName));

        confirmDialog.setPositiveButton(R.string.change, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the confirmation flag and opens CountrySetting with the current code.
                // startActivityForResult is called on the activity with request code 104, so the
                // result goes to the activity.
                BrowserSettings.setFirstCheckCountry(getActivity(), false);
                confirmDialog.dismiss();
                tipView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                Intent intent = new Intent(getActivity(), CountrySetting.class);
                intent.putExtra("iso_country_code", countryCode);
                getActivity().startActivityForResult(intent, 104);
            }
        });
        confirmDialog.setNegativeButton(R.string.tutorial_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the code that was shown, so the default becomes the stored choice, then
                // clears the flag and reloads.
                BrowserSettings.setCountrySetting(getActivity(), countryCode);
                BrowserSettings.setFirstCheckCountry(getActivity(), false);
                confirmDialog.dismiss();
                reload();
                tipView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
        confirmDialog.show();
    }

    /**
     * Checks run in order: location disabled shows the tip, a pending confirmation shows the
     * dialog, otherwise the list reloads. A detached fragment does nothing.
     */
    public void checkCountrySetting() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!BrowserSettings.isEnableLocation(activity)) {
            showTip(true);
        } else if (BrowserSettings.isFirstCheckCountry(activity)) {
            showCountryDialog(true);
        } else {
            reload();
        }
    }

    /**
     * Returns early when no context is attached. A dialog appears at most once per local calendar
     * day, and never before the counter is high enough.
     */
    public void showSubdivisionPrompt() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        // -1 means the prompt has never been shown.
        long showTime = prefs.getLong("pref.key.subdivision_place_show_date", -1);
        Calendar now = Calendar.getInstance();
        // Builds today's local bounds, e.g. 00:00:00.000 to 23:59:59.999. A stored time inside
        // them means the prompt was already shown today.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long today = now.getTimeInMillis();
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 999);
        long end = now.getTimeInMillis();
        // The prompt is shown at most once a day
        if (showTime >= today && showTime <= end) {
            return;
        }
        // On first use, the count stored under the show_time key must reach 5. A value of 4
        // returns here; 5 continues.
        if (showTime < 0) {
            int code = prefs.getInt("pref.key.subdivision_place_show_time", 0);
            if (code < 5) {
                return;
            }
        }
        SharedPreferences pref = context.getSharedPreferences("general_setting", Context.MODE_PRIVATE);
        // Country code defaults to "jp" and is lowercased with the English locale, so the result
        // does not depend on the device locale.
        String code = pref.getString("country_setting", "jp").toLowerCase(Locale.ENGLISH);
        List<Cluster> clusters = new ArrayList<>();

        // Clusters from both queries are checked in order. The first that qualifies shows the
        // dialog and records the time, and the break keeps it to one dialog per call.
        clusters.addAll(ClusterDao.listClusters(context, 1, 1));
        clusters.addAll(ClusterDao.listClusters(context, 1, 2));
        for (Cluster cluster : clusters) {
            cluster.updateDisplayCountry(code);
            if (shouldShowSubdivision(cluster.mode, cluster)) {
                new SubdivisionDialog(cluster).show(getFragmentManager(), "location_subdivision");
                AppUtils.getDefaultPrefs(context).edit()
                        .putLong("pref.key.subdivision_place_show_date", System.currentTimeMillis())
                        .apply();
                break;
            }
        }

    }

    /**
     * Three gates apply: the subdivision name must not be registered yet, the count must be at
     * least 100, and its next-show date must be due.
     */
    private boolean shouldShowSubdivision(int mode, Cluster cluster) {
        String subdivisionName = SubdivisionDialog.getSubdivisionName(getContext(), cluster);
        if (ClusterDao.hasClusterWithName(getContext(), cluster.clusterType, cluster.mode, subdivisionName)) {
            return false;
        }
        String countryCode = cluster.adminArea2;
        // Counts items for this mode and the cluster's adminArea2 value; 99 rejects, 100 passes.
        int count = JsbvClient.countClusterByAdmin(getContext(), mode, countryCode);
        // Only suggest a subdivision once the place holds enough items
        if (count < 100) {
            return false;
        }
        return isSubdivisionDue(getContext(), mode, subdivisionName);
    }

    /**
     * The key combines clusterName and mode. A missing key reads as 0, so a name never postponed
     * is due at once.
     */
    private boolean isSubdivisionDue(Context context, int mode, String clusterName) {
        long nextDate = AppUtils.getDefaultPrefs(context).getLong(
                "pref.key.subdivision_next_show_date_" + clusterName + "_" + mode, 0);
        return nextDate <= System.currentTimeMillis();
    }

    /**
     * Walks the source on a background thread, then binds it on the main thread in onPostExecute.
     */
    private class ReloadTask extends AsyncTask<ItemSource, Void, ItemSource> {
        @Override
        protected ItemSource doInBackground(ItemSource... arg0) {
            return loadLocations(arg0);
        }

        @Override
        protected void onPostExecute(ItemSource result) {
            showLocations(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Busy-waits until any preload finishes or this task is cancelled. An InterruptedException
         * from cancel(true) is printed, and the loop then exits through isCancelled.
         */
        protected ItemSource loadLocations(ItemSource... params) {
            // Wait while a preload is still running
            while (preloadTask != null
                    && preloadTask.getStatus() == AsyncTask.Status.RUNNING
                    && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException end) {
                    end.printStackTrace();
                }
            }
            Log.i(TAG, " start");
            // allCount is reset and then sums each item's sort order, e.g. items with 2, 0 and 5
            // give 7.
            allCount = 0;
            ItemSource level = params[0];
            level.getLastModified();
            Log.i(TAG, " start doInBackground set count: " + level.getCapacity());
            for (int i = 0; i < level.getCapacity(); i++) {
                // Cancellation returns null, and AsyncTask then skips onPostExecute. A cancelLoad
                // request instead returns the source early, with allCount covering only the items
                // walked so far.
                if (isCancelled()) {
                    return null;
                }
                if (cancelLoad) {
                	return level;
                }
                level.getItemAt(i).getLastModified();
                allCount += level.getItemAt(i).getSortOrder();
            }
            Log.i(TAG, "reload location doInBackground end , mAllCount:" + allCount);

            return level;
        }

        /**
         * Clears the enabled flag first. The adapter is created once; later reloads swap in the
         * new source and notify the adapter.
         */
        protected void showLocations(ItemSource level) {
        	enabled = false;
            if (isCancelled()) {
                return;
            }

            if (adapter == null) {
                adapter = new AlbumAdapter(LocationFragment.this, level);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setData(level);
                adapter.notifyDataSetChanged();
            }
            recyclerView.setAdapter(adapter);

            // The listener receives the loaded source before the visibility state is chosen.
            if (listener != null) {
                listener.onItemsLoaded(LocationFragment.this, level);
            }

            // Without an activity the views keep their state, but the task reference is still
            // cleared below.
            if (getActivity() != null) {
                if (!BrowserSettings.isEnableLocation(getContext())) {
                    showEmptyView(level);
                } else {
                    boolean locationRefreshed = AppUtils.hasNoPlaceLogVersions(getActivity());
                    // Tutorial off shows the empty view for this source. Tutorial on: zero items
                    // and not refreshed shows an empty view with null; zero items after a refresh
                    // shows the loading state (firstTime is true in that branch, so the loading
                    // text shows); any items leave the loading state.
                    if (allCount == 0 && !locationRefreshed) {
                        showEmptyView(null);
                    } else if (allCount == 0) {
                        setLoadingState(true, locationRefreshed);
                        showDefaultHeader(viewPager);
                    } else {
                        setLoadingState(false, locationRefreshed);
                        showEmptyView(level);
                    }
                }
            }

            // Clearing the reference lets the next reload() or resumeLoad() start a new task.
            reloadTask = null;
        }
    }

    /**
     * Walks the source like loadLocations but adds into the owner's allCount. Clearing
     * owner.preloadTask when it finishes releases a ReloadTask waiting in loadLocations.
     */
    private class PreloadTask extends AsyncTask<ItemSource, Void, ItemSource> {
    	LocationFragment owner;
        @Override
        protected ItemSource doInBackground(ItemSource... arg0) {
            return preloadLocations(arg0);
        }

        @Override
        protected void onPostExecute(ItemSource result) {
            onPreloaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected ItemSource preloadLocations(ItemSource... params) {
            Log.i(TAG, "prelaod location start");
            ItemSource level = params[0];
            level.getLastModified();
            for (int i = 0; i < level.getCapacity(); i++) {
                if (isCancelled()) {
                    return null;
                }
                level.getItemAt(i).getLastModified();
                owner.allCount += level.getItemAt(i).getSortOrder();
            }
            Log.i(TAG, "prelaod location end");

            return level;
        }

        protected void onPreloaded(ItemSource level) {
            if (isCancelled()) {
                return;
            }
            owner.preloadTask = null;
        }
    }

    /**
     * On idle, the pager's a() is called if the list is empty or row 0 is laid out with its top at
     * y ≥ 0. findViewByPosition returns null once row 0 is off screen, so a scrolled list skips
     * the call.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (adapter == null || adapter.getItemCount() == 0) {
                    if (viewPager != null) {
                        viewPager.a();
                    }
                    return;
                }
                // Any failure while reading the top row is logged and otherwise ignored.
                try {
                    View topView = layoutManager.findViewByPosition(0);
                    if (topView != null && topView.getY() >= 0 && viewPager != null) {
                        viewPager.a();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (adapter == null || adapter.getItemCount() == 0) {
                return;
            }

            final int anchorPosition = layoutManager.findFirstVisibleItemPosition();
            layoutManager.findLastVisibleItemPosition();

            final MediaListItem newHeader = adapter.getItem(anchorPosition);
            // The header object is unchanged, so there is nothing to report.
            if (newHeader == currentHeader) {
                return;
            }
            // The listener is told only when the source differs or one side is null. A new header
            // object for the same source is stored silently.
            if (newHeader == null || currentHeader == null || newHeader.source != currentHeader.source) {
                Log.d(TAG, "onHeaderChanged " + (newHeader == null ? "" : newHeader.source.getTitle()));
                if (listener != null) {
                    listener.onHeaderChanged(newHeader == null ? null : newHeader.source);
                }
            }

            currentHeader = newHeader;
        }
    };

    /**
     * Routes through checkCountrySetting, so a refresh honours the location and confirmation
     * gates.
     */
    public void refresh() {
        checkCountrySetting();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skip the callback when returning from an activity result
        if (!resultReturned) {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onDataReady();
            }
        }
        resultReturned = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultReturned = true;
    }

    @Override
    public void onDestroy() {
        // Unfinished tasks are cancelled with interruption, which wakes the sleep in loadLocations
        // and stops its item loop.
        if (reloadTask != null && reloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            reloadTask.cancel(true);
            reloadTask = null;
        }
        if (preloadTask != null && preloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            preloadTask.cancel(true);
            preloadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void showDefaultHeader(MaterialViewPager viewPager) {
        viewPager.a(R.drawable.location_sample, 300);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Read-only view of the flag that loadLocations checks before each item.
     */
    public boolean isCancelLoad() {
        return cancelLoad;
    }

    public void setCancelLoad(boolean cancelLoad) {
        this.cancelLoad = cancelLoad;
    }

    /**
     * Clears the flag and starts a task on the existing itemSet without re-reading the location
     * path, unlike reload(). It does nothing while a task is pending.
     */
    public void resumeLoad() {
    	this.cancelLoad = false;
    	if (reloadTask == null) {
    		if (repository == null) {
    	            AppComponents app = (AppComponents) getActivity().getApplication();
    	            repository = app.getDatabase();
		}
    		reloadTask = new ReloadTask();
    		reloadTask.execute(itemSet);
        }
    }
}
