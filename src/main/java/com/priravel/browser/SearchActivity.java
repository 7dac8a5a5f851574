/*
 * Runs the photo search screen: a search box in the action bar, a suggestion list below it, and a
 * sectioned grid of matching media. Typing two or more characters starts a background cluster
 * lookup whose results replace the default suggestions, and fewer characters bring the defaults
 * built in onCreate back. Picking a suggestion, tapping the search button or pressing Enter all go
 * through runSearch. runSearch intersects the media ids matched by each space-separated word, logs
 * the query and hands a ClusterAlbumSet to ResultLoadTask. That task reloads the set off the main
 * thread, then swaps the loading view for either the grid or the empty message. The suggestion
 * list, grid, loading view and empty message share one area, so each step sets their visibility
 * together.
 */
package com.priravel.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.FolderMediaSet;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.Path;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.widget.MediaViewHolder;
import com.priravel.browser.widget.PhotoGridAdapter;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.MergedCluster;
import jp.co.milarix.jsbv.search.ClusterSearch;
import jp.co.milarix.jsbv.database2.SearchDao;

public class SearchActivity extends BaseActivity {
    private RecyclerView resultView;
    private ListView suggestList;
    private WebView loadingView;
    private TextView emptyMessage;

    /**
     * Created in onCreate for the intent's storage type, and used for the default suggestions, the
     * prefix suggestions and the per-word matching in runSearch.
     */
    private ClusterSearch searcher;

    private PhotoGridAdapter resultAdapter;

    /**
     * The pending suggestion lookup, if any. afterTextChanged cancels it before starting another,
     * and getSuggestions reads its result.
     */
    private AsyncTask<String, Void, List<ClusterAlbumSet>> suggestTask;
    /**
     * Default suggestions, built once in addDefaultSuggestions and shown again whenever the query
     * is shorter than two characters.
     */
    private List<ClusterAlbumSet> suggestions = new ArrayList<ClusterAlbumSet>();
    private boolean closed = false;
    private LinearLayout searchLayout;
    private SearchTextWatcher searchTextWatcher;
    private LayoutManager layoutManager;
    private int storageType;
    private Path currentPath;
    private ResultLoadTask resultTask;
    /**
     * searchAlbumPath is the parent of every search album; each album's child key is derived from
     * its name, as shown in addDefaultSuggestions.
     */
    private final Path defaultPath = ClusterAlbumSet.searchAlbumPath;


    /**
     * Setup order matters: the searcher needs the storage type from the intent, and the default
     * suggestions built near the end need the searcher. So the activity finishes early if there is
     * no action bar or no usable STORAGE_TYPE extra.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        // A missing extra yields -1, which the check below treats like any negative value and
        // closes the screen.
        storageType = intent.getIntExtra("STORAGE_TYPE", -1);

        if (storageType < 0) {
            finish();
            return;
        }

        searcher = new ClusterSearch(this, storageType);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
        // Above API 19, a 5-pixel elevation draws the shadow; older levels get a framed dialog
        // background instead. The same split is repeated for the suggestion list and the grid.
        if (Build.VERSION.SDK_INT > 19) {
            actionBar.setElevation(5);
        } else {
            actionBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        actionBar.setCustomView(R.layout.toolbar_search);

        searchLayout = (LinearLayout) actionBar.getCustomView().findViewById(R.id.searchLayout);
        searchLayout.findViewById(R.id.searchButton).setOnClickListener(new SearchClickListener());
        searchTextWatcher = new SearchTextWatcher();
        EditText editText = (EditText) searchLayout.findViewById(R.id.searchBox);
        editText.addTextChangedListener(searchTextWatcher);
        editText.setOnKeyListener(new EnterKeyListener());
        editText.setOnFocusChangeListener(new FocusChangeListener());
        loadingView = (WebView) findViewById(R.id.gif_image);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        suggestList = (ListView) findViewById(R.id.suggestResult);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) suggestList.getLayoutParams();
        // Pushes the list 12 dp further down, converted to pixels with the screen density; at
        // density 2.0 that adds 24 pixels. The grid and the empty message get the same shift, so
        // the three views line up.
        layoutParams.topMargin += (int) (12 * dm.density);

        if (Build.VERSION.SDK_INT > 19) {
            suggestList.setElevation(5);
        } else {
            suggestList.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        }

        if (suggestList != null) {
            suggestList.setOnItemClickListener(new SuggestClickListener());
            // The adapter starts empty; its rows are filled below from the default suggestions and
            // later replaced by query results.
            ArrayAdapter<ClusterAlbumSet> adapter = new ArrayAdapter<ClusterAlbumSet>(this, R.layout.activity_search_suggest_item) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    View view = convertView;

                    if (view == null) {
                        view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.activity_search_suggest_item, null);
                    }

                    Object item = getItem(position);

                    if (item instanceof ClusterAlbumSet) {
                        ClusterAlbumSet clusterAlbumSet = (ClusterAlbumSet) item;
                        ImageView suggestIcon = (ImageView) view.findViewById(R.id.suggestIcon);
                        // pendingCount picks the row icon: 1 gives the recommendation icon and 2
                        // the search icon. Any other value keeps whatever icon the view already
                        // holds.
                        if (clusterAlbumSet.pendingCount == 1) {
                            suggestIcon.setImageResource(R.drawable.autocomplete_icon_recomend);
                        } else if (clusterAlbumSet.pendingCount == 2) {
                            suggestIcon.setImageResource(R.drawable.autocomplete_icon_search);
                        }
                        TextView suggestText = (TextView) view.findViewById(R.id.suggestText);
                        suggestText.setText(clusterAlbumSet.getTitle());
                        suggestText.setTextColor(Color.BLACK);
                    }

                    return view;
                }
            };
            suggestList.setAdapter(adapter);
        }

        resultView = (RecyclerView) findViewById(R.id.searchResultView);

        if (resultView != null) {
            resultView.setHasFixedSize(true);
            resultView.setItemAnimator(null);

            layoutManager = new LayoutManager(this);
            resultView.setLayoutManager(layoutManager);

            resultView.setOnScrollListener(scrollListener);

            layoutParams = (FrameLayout.LayoutParams) resultView.getLayoutParams();
            layoutParams.topMargin += (int) (12 * dm.density);

            if (Build.VERSION.SDK_INT > 19) {
                resultView.setElevation(5);
            } else {
                resultView.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
            }
        }

        emptyMessage = (TextView) findViewById(R.id.emptyMessage);
        layoutParams = (FrameLayout.LayoutParams) emptyMessage.getLayoutParams();
        layoutParams.topMargin += (int) (12 * dm.density);

        // Focus and the keyboard go to the search box at once, which also lets FocusChangeListener
        // show the suggestion list.
        searchLayout.findViewById(R.id.searchBox).requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchLayout.findViewById(R.id.searchBox), 0);
        addDefaultSuggestions();

        // The default suggestions are copied into the list adapter so the list is filled before
        // the user types; afterTextChanged restores this same list when the query drops under two
        // characters.
        ArrayAdapter adapter = (ArrayAdapter) suggestList.getAdapter();
        adapter.clear();
        for (ClusterAlbumSet clusterAlbumSet : suggestions) {
            adapter.add(clusterAlbumSet);
        }
        suggestList.setAdapter(adapter);
        // suggestions always holds at least the month entry, which addDefaultSuggestions adds
        // unconditionally, so nextInt never gets a zero bound. One entry is picked at random and
        // its title fills the search_hint format string.
        ClusterAlbumSet clusterAlbumSet = suggestions.get(new Random().nextInt(suggestions.size()));
        EditText editText2 = (EditText) searchLayout.findViewById(R.id.searchBox);
        editText2.setHint(this.getString(R.string.search_hint, clusterAlbumSet.getTitle()));
    }

    /**
     * デフォルトの検索アルバム（Path）を返す
     */
    public Path getDefaultPath() {
        return defaultPath;
    }

    /**
     * 現在表示中検索アルバム（Path）を返す
     */
    public Path getCurrentPath() {
        // Null until a search runs; runSearch and SuggestClickListener set it to the path of the
        // album being shown.
        return currentPath;
    }

    /**
     * Returns true once onDestroy has run.
     */
    public boolean isClosed() {
        return closed;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Thumbnail work is retargeted only when scrolling settles, not on every scroll step,
            // since onScrolled does nothing.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // adapterが初期化されていなければ何もしない。adapterの要素数が0の場合も何もしない
                    if (resultAdapter == null || resultAdapter.getItemCount() == 0) {
                        break;
                    }
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    // The two values read from the layout manager are passed to the application's
                    // shared thumbnail loader as the first and last bounds of its visible range.
                    AppComponents app = (AppComponents) getApplication();
                    app.getDataStore().setVisibleRange(first, last);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * サムネイル画像を表示する際に使用するロードメソッド。
     */
    public Bitmap loadImage(final BitmapItem item, int flags, final ImageView imageView) {
        // Asks the shared ThumbnailLoader for the item's bitmap and returns whatever it hands back
        // at once. A bitmap that arrives later through the callback is applied to the view only if
        // the view still belongs to that item.
        AppComponents app = (AppComponents) getApplication();
        Bitmap bitmap = app.getDataStore().loadBitmap(item,
                new ThumbnailLoader.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Object item, Bitmap bitmap, int index) {
                        // The view's tag must still be the same Path object as the item's path; if
                        // the view has been bound to another item since, the late bitmap is
                        // dropped rather than shown on the wrong cell.
                        Path path = (Path) imageView.getTag();
                        BitmapItem mediaItem = (BitmapItem) item;

                        if (bitmap != null && path == mediaItem.getPath()) {
                            imageView.setImageBitmap(MediaViewHolder.rotateBitmap(bitmap, mediaItem, getApplicationContext()));
                        }
                    }
                }, flags);
        return bitmap;
    }

    /**
     * Builds up to five default suggestions in a fixed order: the last searched cluster
     * (pendingCount 1), a random cluster, a random admin area, the current month and a random
     * place of interest (all pendingCount 2). Every entry except the month is skipped when the
     * searcher returns null.
     */
    private void addDefaultSuggestions() {

        MergedCluster recentCluster = searcher.findLastSearchedCluster();
        if (recentCluster != null) {
            // The album key is the SHA-1 hex of the name followed by the digits of Long.MAX_VALUE,
            // so the same name always maps to the same child path. runSearch, searchSuggestions
            // and SuggestClickListener derive their keys the same way.
            Path recentClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(recentCluster.getClusterName() + Long.MAX_VALUE));
            ClusterAlbumSet recentClusterSet = new ClusterAlbumSet(recentClusterPath, (AppComponents) getApplication(), 9, ClusterAlbumSet.searchAlbumPath);
            recentClusterSet.setPayload(recentCluster);
            recentClusterSet.setTitle(recentCluster.clusterName);
            recentClusterSet.pendingCount = 1;
            suggestions.add(recentClusterSet);
        }

        MergedCluster pick = searcher.pickRandomCluster();
        if (pick != null) {
            Path randomClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(pick.getClusterName() + Long.MAX_VALUE));
            ClusterAlbumSet randomClusterSet = new ClusterAlbumSet(randomClusterPath, (AppComponents) getApplication(), 9, ClusterAlbumSet.searchAlbumPath);
            randomClusterSet.setPayload(pick);
            randomClusterSet.setTitle(pick.clusterName);
            randomClusterSet.pendingCount = 2;
            suggestions.add(randomClusterSet);
        }

        MergedCluster pickArea = searcher.pickRandomAdminArea();
        if (pickArea != null) {
            Path randomClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(pickArea.getClusterName() + Long.MAX_VALUE));
            ClusterAlbumSet randomClusterSet = new ClusterAlbumSet(randomClusterPath, (AppComponents) getApplication(), 9, ClusterAlbumSet.searchAlbumPath);
            randomClusterSet.setPayload(pickArea);
            randomClusterSet.setTitle(pickArea.clusterName);
            randomClusterSet.pendingCount = 2;
            suggestions.add(randomClusterSet);
        }

        // Calendar.MONTH counts from 0, hence the + 1: in April it returns 3 and the keyword
        // becomes 4月. The month cluster is built locally with id -1 and a date keyword rather than
        // fetched.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String thisMonth = month + "月";
        MergedCluster monthCluster = new MergedCluster();
        monthCluster.serverId = -1L;
        monthCluster.clusterName = thisMonth;
        monthCluster.mode = storageType;
        monthCluster.addKeyword(thisMonth);
        // The media count for this month is queried directly, passing the cluster's date condition
        // and its source ids as an array.
        monthCluster.rank =
                JsbvClient.countMediaBySources(this, Integer.valueOf(1), monthCluster.getKeywords(),
                        (Long[]) monthCluster.relatedIds.toArray(new Long[monthCluster.relatedIds.size()]));

        Path randomMonthClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(monthCluster.getClusterName() + Long.MAX_VALUE));
        ClusterAlbumSet randomClusterSet = new ClusterAlbumSet(randomMonthClusterPath, (AppComponents) getApplication(), 9, ClusterAlbumSet.searchAlbumPath);
        randomClusterSet.setPayload(monthCluster);
        randomClusterSet.setTitle(monthCluster.clusterName);
        randomClusterSet.pendingCount = 2;
        suggestions.add(randomClusterSet);

        MergedCluster poiPick = searcher.pickRandomPoiCluster();
        if (poiPick != null) {
            Path poiClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(poiPick.getClusterName() + Long.MAX_VALUE));
            ClusterAlbumSet poiClusterSet = new ClusterAlbumSet(poiClusterPath, (AppComponents) getApplication(), 9, ClusterAlbumSet.searchAlbumPath);
            poiClusterSet.setPayload(poiPick);
            // Unlike the other entries, this title comes from poiName, while its key is still
            // derived from getDisplayName.
            poiClusterSet.setTitle(poiPick.recoResultPoi);
            poiClusterSet.pendingCount = 2;
            suggestions.add(poiClusterSet);
        }
    }

    /**
     * Gaining focus always swaps the grid out for the suggestion list; losing focus changes
     * nothing.
     */
    private class FocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                suggestList.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
            }
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            emptyMessage.setVisibility(View.GONE);

            // If any span in the text is an UnderlineSpan, the method returns before touching the
            // suggestions, so no lookup runs while such a span is present; the empty message has
            // already been hidden by then.
            Object[] underline = s.getSpans(0, s.length(), Object.class);
            boolean isIncludeUnderline = false;
            if (underline != null) {
                for (Object o : underline) {
                    if (o instanceof UnderlineSpan) {
                        isIncludeUnderline = true;
                    }
                }
            }
            if (isIncludeUnderline) {
                return;
            }

            // Cancelling the previous lookup means an older query's results never fill the list
            // after a newer query has started.
            if (suggestTask != null) {
                suggestTask.cancel(true);
                suggestTask = null;
            }

            suggestList.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);

            String text = s.toString();

            // Two characters is the threshold: typing "a" restores the default suggestions, while
            // "ab" starts a prefix lookup.
            if (!TextUtils.isEmpty(text) && text.length() >= 2) {
                searchSuggestions(text, true);
            } else {
                ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) suggestList.getAdapter();
                adapter.clear();
                adapter.addAll(suggestions);
                adapter.notifyDataSetChanged();

            }
        }

        /**
         * Returns the latest lookup's result, waiting for it if it is still running. It gives null
         * when no task exists (for example, with fewer than two characters typed) or when the task
         * was cancelled or failed.
         */
        List<ClusterAlbumSet> getSuggestions() {
            try {
                if (suggestTask == null) {
                    return null;
                }
                return suggestTask.get();
            } catch (Exception e) {
                return null;
            }
        }

    }

    /**
     * Starts a background lookup for query and, when it is done, replaces the suggestion rows with
     * up to ten results. The task is kept in suggestTask so the next keystroke can cancel it.
     */
    private void searchSuggestions(String query, final boolean prefixMatch) {
        suggestTask = new AsyncTask<String, Void, List<ClusterAlbumSet>>() {
            @Override
            protected List<ClusterAlbumSet> doInBackground(String... params) {

                List<MergedCluster> clusters = searcher.searchClusters(params[0], false, prefixMatch, true);

                // Clusters of kind 1 come first, then the rest, with names in String.compareTo
                // order inside each group. For example, a kind-2 "Apple" and a kind-1 "Zoo" end up
                // ordered Zoo, Apple.
                Collections.sort(clusters, new Comparator<MergedCluster>() {
                    @Override
                    public int compare(MergedCluster obj1, MergedCluster obj2) {
                        if (obj1.count == 1 && obj2.count != 1) {
                            return -1;
                        } else if (obj1.count != 1 && obj2.count == 1) {
                            return 1;
                        }

                        return obj1.clusterName.compareTo(obj2.clusterName);
                    }
                });
                List<String> list = new ArrayList<>();
                List<ClusterAlbumSet> result = new ArrayList<ClusterAlbumSet>();
                for (MergedCluster cluster : clusters) {
                    // Only the first cluster for each display name is kept; after the sort, that
                    // is the kind-1 cluster if there is one.
                    if (list.contains(cluster.getClusterName())) {
                        continue;
                    }

                    Path randomClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(
                            cluster.getClusterName() + Long.MAX_VALUE));
                    // An album already found under this path and already loaded is skipped, so it
                    // is not offered again as a new suggestion.
                    ClusterAlbumSet recentClusterSet = (ClusterAlbumSet) randomClusterPath.getObject();

                    if (recentClusterSet != null && recentClusterSet.isLoaded()) {
                        continue;
                    }

                    recentClusterSet = new ClusterAlbumSet(
                            randomClusterPath,
                            (AppComponents) getApplication(),
                            9,
                            ClusterAlbumSet.searchAlbumPath);
                    recentClusterSet.setPayload(cluster);
                    recentClusterSet.setTitle(cluster.getClusterName());
                    // kind is copied into pendingCount, which the row adapter uses to choose the
                    // icon.
                    recentClusterSet.pendingCount = cluster.count;

                    result.add(recentClusterSet);
                    list.add(recentClusterSet.getTitle());
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<ClusterAlbumSet> result) {
                showSuggestions(result);
            }

            protected void showSuggestions(List<ClusterAlbumSet> params) {
                if (isCancelled()) {
                    return;
                }

                ListView listView = (ListView) findViewById(R.id.suggestResult);
                ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) listView.getAdapter();
                adapter.clear();
                final List<ClusterAlbumSet> results = new ArrayList<>();
                for (ClusterAlbumSet clusterAlbumSet : params) {
                    clusterAlbumSet.getTitle();
                    // Only the first ten results in sorted order are shown; the rest are dropped.
                    if (results.size() < 10) {
                        results.add(clusterAlbumSet);
                    }
                }

                adapter.addAll(results);
                // Setting the adapter again refreshes the rows after the adapter was cleared and
                // refilled.
                listView.setAdapter(adapter);
            }
        };

        // The thread-pool executor lets this lookup run alongside a ResultLoadTask instead of
        // queueing behind it on AsyncTask's serial executor.
        suggestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }


    /**
     * Choosing a suggestion fills the box with its title and searches at once, with addUserHistory
     * set to true.
     */
    private class SuggestClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ArrayAdapter<ClusterAlbumSet> adapter = (ArrayAdapter<ClusterAlbumSet>) parent.getAdapter();
            ClusterAlbumSet clusterAlbumSet = adapter.getItem(position);

            // The path is recomputed from the title with the same SHA-1 scheme and passed to
            // runSearch, which then uses it instead of deriving one from the display name.
            Path randomClusterPath = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(
                    clusterAlbumSet.getTitle() + Long.MAX_VALUE));

            currentPath = randomClusterPath;

            ((EditText) searchLayout.findViewById(R.id.searchBox)).setText(clusterAlbumSet.getTitle());

            // setText above has already triggered afterTextChanged, which showed the suggestion
            // list and may have started a lookup. ResultLoadTask hides the list again in
            // onPreExecute.
            String searchWord = clusterAlbumSet.getTitle();
            runSearch(searchWord, randomClusterPath, true);
        }
    }

    /**
     * A search runs when the box has text or the current lookup produced at least one suggestion;
     * otherwise only the empty message appears. getSuggestions may wait here for a running lookup
     * to finish.
     */
    private class SearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            List<ClusterAlbumSet> suggestions = searchTextWatcher.getSuggestions();

            EditText editText = (EditText) searchLayout.findViewById(R.id.searchBox);
            String searchText = editText.getText().toString();

            if (!TextUtils.isEmpty(searchText) || (suggestions != null && suggestions.size() > 0)) {
                emptyMessage.setVisibility(View.GONE);
                runSearch(searchText, null, false);
            } else {
                emptyMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Works the same way as SearchClickListener, but for the Enter key. Only the key-down of Enter
     * is consumed; its key-up and all other keys return false and pass through to the box.
     */
    private class EnterKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    List<ClusterAlbumSet> suggestions = searchTextWatcher.getSuggestions();

                    EditText editText = (EditText) searchLayout.findViewById(R.id.searchBox);
                    String searchText = editText.getText().toString();

                    if (!TextUtils.isEmpty(searchText) || (suggestions != null && suggestions.size() > 0)) {
                        emptyMessage.setVisibility(View.GONE);
                        runSearch(searchText, null, false);
                    } else {
                        emptyMessage.setVisibility(View.VISIBLE);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Builds an ad hoc cluster for text and shows it. Each space-separated word is matched on its
     * own and the media ids are intersected: for "sea dog", the ids from the "sea" clusters fill
     * currentIds, then only the "dog" ids already in that set survive. Any word with no clusters
     * at all empties the result and stops the loop.
     */
    private void runSearch(String text, Path path, boolean addUserHistory) {
        // A second searcher with storage type -1 is used only to split the text into date and text
        // keywords.
        ClusterSearch keywordSearcher = new ClusterSearch(getApplicationContext(), -1);
        if (resultTask != null) {
            resultTask.cancel(false);
            resultTask = null;
        }

        List<String> dateKeywords = keywordSearcher.extractDateKeywords(text);
        List<String> keywords = keywordSearcher.extractTextKeywords(text);

        MergedCluster createCluster = new MergedCluster();
        createCluster.serverId = -1L;
        createCluster.clusterName = text;
        createCluster.mode = storageType;
        createCluster.addKeywords(dateKeywords);

        // first becomes true once some word has produced ids; from then on, each word can only
        // narrow the set. If all of a word's clusters lack a media id, currentIds stays empty and
        // the next word starts over instead of narrowing.
        Boolean first = false;
        List<Long> ids = new ArrayList<>();
        List<Long> currentIds = new ArrayList<>();
        List<Long> newIds = new ArrayList<>();
        List<MergedCluster> clusters;

        // 全角スペースも区切りとして扱い、単語ごとに結果を絞り込む
        String[] words = text.replaceAll("　", " ").split(" ");
        for (String searchTerm : words) {
            if (currentIds.size() > 0) {
                first = true;
            }

            clusters = searcher.searchClusters(searchTerm, false, false, false);
            if (clusters.size() == 0) {
                ids = new ArrayList<>();
                break;
            }
            for (MergedCluster cluster : clusters) {
                if (first) {
                    if (currentIds.contains(cluster.lastUpdated)) {
                        addUniqueId(newIds, cluster.lastUpdated);
                    }
                    continue;
                }
                addUniqueId(currentIds, cluster.lastUpdated);
            }

            // newIds is copied into ids before it is cleared for the next word, so ids and
            // currentIds never share the list that gets reused.
            if (first) {
                ids = new ArrayList<Long>(newIds);
                newIds.clear();
            } else {
                ids = currentIds;
            }
            currentIds = ids;
        }

        // With text keywords but no surviving ids, the query is logged with a count of 0 and no
        // user history, and only the empty message stays visible. When there are no text keywords,
        // the search goes on even with an empty id list.
        if (keywords.size() > 0 && ids.size() == 0) {
            SearchDao.insertSearchStats(this, text, 0, false);
            SearchDao.insertSearchHistory(this, text, 0, false);
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            emptyMessage.setVisibility(View.VISIBLE);
            suggestList.setVisibility(View.GONE);
            resultView.setVisibility(View.GONE);
            return;
        }

        createCluster.mediaIdsToExclude = ids;
        createCluster.rank = ids.size();

        // Empty text is never logged; otherwise the number of matched ids is stored, and
        // addUserHistory is true only for searches picked from the suggestion list.
        if (!TextUtils.isEmpty(text)) {
            SearchDao.insertSearchStats(this, text, createCluster.rank, addUserHistory);
            SearchDao.insertSearchHistory(this, text, createCluster.rank, addUserHistory);
        }

        // A typed search gets a path derived from the cluster's display name; a suggestion passes
        // in its own path.
        if (path == null) {
            path = ClusterAlbumSet.searchAlbumPath.getChild(MediaItem.sha1Hex(
                    createCluster.getClusterName() + Long.MAX_VALUE));
        }
        ClusterAlbumSet createSet = new ClusterAlbumSet(path, (AppComponents) getApplication(), 9, ClusterAlbumSet.searchAlbumPath);
        createSet.setPayload(createCluster);
        createSet.setTitle(createCluster.clusterName);
        currentPath = path;

        // currentPath now names the album being loaded; the load runs on the thread pool, and the
        // keyboard is hidden right after it starts.
        resultTask = new ResultLoadTask();
        resultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createSet);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchLayout.findViewById(R.id.searchBox).getWindowToken(), 0);
    }

    /**
     * Appends id only when it is non-null and not yet present, keeping each list free of
     * duplicates; contains makes this linear in the list size.
     */
    private void addUniqueId(List<Long> ids, Long id) {
        if (id != null && !ids.contains(id)) {
            ids.add(id);
        }
    }

    /**
     * Loads a search album in the background. onPreExecute hides both lists and starts the loading
     * animation, doInBackground reloads the album and its children, and onPostExecute shows either
     * the grid or the empty message.
     */
    private class ResultLoadTask extends AsyncTask<ItemSource, Void, ItemSource> {
        @Override
        protected void onPreExecute() {
            suggestList.setVisibility(View.GONE);
            resultView.setVisibility(View.GONE);

            loadingView.setVisibility(View.VISIBLE);
            loadingView.loadUrl("file:///android_asset/fading_line.html");
        }

        @Override
        protected ItemSource doInBackground(ItemSource... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(ItemSource result) {
            showResults(result);
        }

        protected ItemSource loadItems(ItemSource... params) {
            ItemSource item = params[0];

            // アイテム内情報をDBからリロードする
            item.getLastModified();

            // Every child up to getCapacity is reloaded as well, with a cancellation check before
            // each one; a cancelled load stops early and returns null.
            if (item.getCapacity() != 0) {
                for (int i = 0; i < item.getCapacity(); i ++) {
                    if (isCancelled()) {
                        return null;
                    }

                    item.getItemAt(i).getLastModified();
                }
            }

            return item;
        }

        protected void showResults(ItemSource results) {
            if (isCancelled()) {
                return;
            }

            // Comparing class names matches only the exact runtime class, so a subclass of
            // FolderMediaSet or ClusterAlbumSet skips its size test. Because && binds tighter than
            // ||, getCount applies only to FolderMediaSet and getCapacity only to ClusterAlbumSet.
            if (results == null
                    || results.getClass().toString().equals(FolderMediaSet.class.toString()) && results.getCount() == 0
                    || results.getClass().toString().equals(ClusterAlbumSet.class.toString()) && results.getCapacity() == 0) {
                loadingView.stopLoading();
                loadingView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
                return;
            }

            // A new adapter is built for every search, so the scroll listener's item-count check
            // always sees the current results.
            resultAdapter = new PhotoGridAdapter(SearchActivity.this, results);

            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            suggestList.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            resultView.requestFocus();
            resultView.setAdapter(resultAdapter);
        }
    }

    /**
     * The Up arrow in the action bar only closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closed = true;
    }

}
