/*
 * Lets the user type a cluster name, suggests matching clusters as they type, and on confirmation
 * resolves the name to a UserDefCluster that is handed back to the calling activity. Every text
 * change runs loadSuggestions. It fetches the account URL on a background task, waits for it,
 * derives a prefix, and refills the list adapter from several JsbvClient searches. The
 * selectedItem field carries a lead item from one keystroke to the next. The confirm action
 * refreshes the account to get a country and looks the name up in UserClusterDao. It registers the
 * cluster through TagApi when needed, stores it locally if it has no local id, and finishes with
 * RESULT_OK.
 */
package com.priravel.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.client.TagApi;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.UserDefCluster;
import jp.co.milarix.jsbv.client.UserDefClusterItem;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.jsbv.helper.LocaleHelper;
import jp.co.milarix.util.LocaleUtils;

public class AddClusterActivity extends BaseActivity {


    private ActionBar actionBar;
    private ListView suggestList;
    private EditText clusterEditText;
    /**
     * Read from the starting intent and -1 when the extra is absent; a value of 1 switches
     * registration to createLandId and enables automatic lead-item selection in loadSuggestions.
     */
    private int clusterType;
    private int storageType;
    /**
     * Lead item whose name or kana still appears in the typed text; onTextChanged drops it once
     * neither does, and loadSuggestions may pick a new one.
     */
    private UserDefClusterItem selectedItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the soft keyboard as soon as the screen opens so typing can start at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_add_cluster);
        clusterType  = getIntent().getIntExtra("cluster_type",-1);
        storageType = getIntent().getIntExtra("storage_type",-1);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
        }

        suggestList = (ListView) findViewById(R.id.suggestClusterList);
        // The adapter starts empty and is filled only by loadSuggestions, so the list is blank
        // until the first keystroke.
        suggestList.setAdapter(new ArrayAdapter<UserDefClusterItem>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).cluster.name);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(Color.BLACK);

                return view;
            }
        });
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserDefClusterItem item = (UserDefClusterItem)suggestList.getItemAtPosition(position);
                // Setting the text fires onTextChanged, so picking a suggestion also reloads the
                // suggestions for that name.
                clusterEditText.setText(item.cluster.name);
            }
        });
        clusterEditText = (EditText) findViewById(R.id.clusterEditText);
        clusterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text clears the suggestions at once without any account refresh or search.
                if( TextUtils.isEmpty(s.toString()) ){
                    ArrayAdapter<UserDefClusterItem> adapter = (ArrayAdapter<UserDefClusterItem>) suggestList.getAdapter();
                    adapter.clear();
                    return;
                }
                String setText = s.toString();
                if( selectedItem != null ){

                    // Keeps selectedItem only while the text contains its name or kana. With a
                    // lead name "Tokyo", the text "Tokyo sta" keeps it but "Toky" clears it.
                    int index1 = setText.indexOf(selectedItem.cluster.name);
                    int index2 = -1;
                    // An empty kana is skipped because indexOf("") returns 0 and would keep the
                    // lead item for any text.
                    if( !TextUtils.isEmpty(selectedItem.cluster.kana) ){
                        index2 = setText.indexOf(selectedItem.cluster.kana);
                    }
                    selectedItem = (index1 >= 0 || index2 >= 0 ) ? selectedItem : null;
                }
                loadSuggestions(clusterType, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ImageButton btnClear = (ImageButton)findViewById(R.id.clearClusterEditText);
        if( btnClear != null ){
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the field triggers the empty-text branch above, which also empties
                    // the suggestion list.
                    clusterEditText.setText(null);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cluster_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tag_fix) {
            String clusterName = clusterEditText.getText().toString();
            // An empty name leaves the activity open with nothing returned.
            if( TextUtils.isEmpty(clusterName) ){
                return true;
            }
            ServerAppInfo info = null;
            String country = null;
            try {
                // get() waits for the account refresh to finish. Any exception, or a null info,
                // leaves country null, and the lookup below still runs with that null country.
                info = new AsyncTask<Void,Void,ServerAppInfo>() {
                    @Override
                    protected ServerAppInfo doInBackground(Void... voids) {
                        return JsbvClient.refreshAccount(AddClusterActivity.this);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                if( info  != null ){
                    country = LocaleUtils.countryOf(info.locale);
                }
            }catch( Exception ex ){

            }
            UserDefCluster selectCluster;
            UserClusterDao dao = new UserClusterDao(this);
            selectCluster = dao.findUserDefCluster(clusterType,storageType,country,clusterName);
            // A server registration is needed when no local cluster matches, or when the match is
            // a preset without a positive serverId.
            if( selectCluster == null ||
                (selectCluster.preset == 1 && ( selectCluster.serverId == null || selectCluster.serverId <= 0 )) ) {
                // Without account info the registration can't be sent, so the activity stays open.
                if( info == null ){
                    return true;
                }
                //タグのサーバー登録
                try {
                    // The account id is passed as a string and parsed back to a long in the task.
                    // Any exception inside the API call comes back as -1.
                    long serverId = new AsyncTask<String, Void, Long>() {
                        @Override
                        protected Long doInBackground(String... params) {
                            try {
                                if (clusterType == 1) {
                                    return TagApi.createUserLocation(getApplicationContext(), Long.parseLong(params[0]), params[1]);
                                }
                                return TagApi.createUserTag(getApplicationContext(), Long.parseLong(params[0]), params[1]);
                            }catch( Exception ex ){
                                return -1L;
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.toString(info.id), clusterName).get();
                    // On -1 the same lookup is repeated; if it still finds nothing, the null check
                    // below keeps the activity open.
                    if( serverId == -1 ){
                        //エラー
                        selectCluster = dao.findUserDefCluster(clusterType,storageType,country,clusterName);
                    }else{
                        // With no match, a new cluster is built with preset 0. An existing match
                        // keeps its old serverId unless the returned id is positive, so a 0 result
                        // leaves it unchanged.
                        UserDefCluster cluster = dao.findUserDefCluster(clusterType, storageType, country, clusterName);
                        if (cluster == null) {
                            cluster = new UserDefCluster(clusterName, clusterType);
                            cluster.serverId = serverId;
                            cluster.preset = 0;
                        } else if (serverId > 0) {
                            cluster.serverId = serverId;
                        }
                        selectCluster = cluster;
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    return true;
                }
            }
            if (selectCluster == null) {
                return true;
            }
            String lang = LocaleHelper.getLanguageCode(this);
            // Only clusters without a positive localId are inserted. The id that comes back is
            // stored on the object returned to the caller, so later screens see the local row.
            if( selectCluster.localId == null || selectCluster.localId <= 0 ){
                selectCluster.localId = dao.insertUserCluster(selectCluster.serverId,
                        clusterName, clusterType, lang,-1L);
            }
            // The caller reads the cluster_type and result_cluster extras.
            Intent intentResult = new Intent();
            intentResult.putExtra("cluster_type", clusterType);
            intentResult.putExtra("result_cluster", selectCluster);
            setResult(Activity.RESULT_OK, intentResult);
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Finishing here sets no result, so the caller receives the default RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the suggestion list for text. Lead-item results come first, then local name
     * matches, then API matches, and later entries whose name is already listed are dropped. Any
     * failure to get the account prefix returns early and leaves the previous list shown.
     */
    private void loadSuggestions(final int clusterType, final String text) {
        String prefix = null;
        try {
            String account = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    ServerAppInfo info = JsbvClient.refreshAccount(AddClusterActivity.this);
                    if (info  == null) {
                        return null;
                    }
                    return info.locale;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            if (TextUtils.isEmpty(account)) throw new IllegalStateException("failed to get account");
                // The prefix is the second hyphen-separated part of the lowercased account URL, so
                // "ab-cd-ef" gives "cd". A URL without a hyphen throws here and is caught below.
                prefix = account.toLowerCase().split("-")[1];
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return;
        }
        // For clusterType 1 with no lead yet, the first search result becomes the lead, and it
        // persists for later keystrokes while the text still contains it.
        if( clusterType == 1 && selectedItem == null ){
            List<UserDefClusterItem> allItems = JsbvClient.searchUserDefItems(this, prefix, this.clusterType, text, true);
            selectedItem = ( allItems.size() > 0 ? allItems.get(0) : null ) ;
        }
        List<UserDefClusterItem> items  = new ArrayList<>();
        if( selectedItem != null ){

            // Removes the first occurrence of the lead name, then the kana, leaving the rest of
            // the query: "Tokyo sta" with the name "Tokyo" gives " sta". Both are matched as
            // plain text.
            String splitRemain = text.replaceFirst(Pattern.quote(selectedItem.cluster.name),"");
            if( !TextUtils.isEmpty(selectedItem.cluster.kana) ){

                splitRemain = splitRemain.replaceFirst(Pattern.quote(selectedItem.cluster.kana),"");
            }

            // Lead-based results are added first, so they win when the name check below finds a
            // duplicate.
            items.addAll(JsbvClient.searchUserTagsByPref(this, storageType, selectedItem, prefix, splitRemain));
        }

        List<UserDefClusterItem> localItems = JsbvClient.searchUserDefItemsByName(this, clusterType, text);
        List<UserDefClusterItem> apiItems = JsbvClient.searchUserDefItemsAll(this, clusterType,
                    storageType, prefix, text,false);

        // Local matches are placed before API matches, so a local entry wins over an API entry
        // with the same name.
        localItems.addAll(apiItems);
        // Skip items whose name is already in the list
        for (UserDefClusterItem item : localItems) {
            // The check also covers items added earlier in this loop, so only the first item with
            // each name is kept.
            boolean exists = false;
            for (UserDefClusterItem setItem : items) {
                if (setItem.cluster.name.equals(item.cluster.name)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {

                items.add(item);
            }
        }
        ArrayAdapter<UserDefClusterItem> adapter = (ArrayAdapter<UserDefClusterItem>) suggestList.getAdapter();
        // Replaces the whole adapter contents; addAll notifies the list, which redraws with the
        // new rows.
        adapter.clear();
        adapter.addAll(items);
    }
}
