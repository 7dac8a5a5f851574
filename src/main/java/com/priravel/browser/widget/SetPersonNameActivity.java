/*
 * Lets the user type a person name for a group of detected faces, then links each face to that
 * person. The face list, cluster type and storage type arrive as intent extras in onCreate. Typing
 * loads name suggestions from the local people table, and picking a suggestion fills the field.
 * Either the confirm menu item or the Enter key calls submitName, which runs the save on a
 * background task behind a progress dialog that cannot be cancelled. It then returns the updated
 * face list with RESULT_OK, or shows an error toast and keeps the screen open.
 */
package com.priravel.browser.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.BaseActivity;
import com.priravel.browser.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.FaceGroupDataSource;
import jp.co.milarix.jsbv.client.FaceGroupPeople;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.PeopleApiFactory;
import jp.co.milarix.jsbv.client.Person;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

public class SetPersonNameActivity extends BaseActivity {

    /**
     * Both are read from the launching intent with -1 as the default; clusterType is sent back in
     * the result intent.
     */
    private int clusterType;
    private int storageType;

    /**
     * Faces to be named; the save step changes these objects in place, and the same objects go
     * back to the caller.
     */
    private List<FaceGroupPeople> faceGroupPeople;

    //　名前入力に応じてサジェスションを表示するListView
    private ListView suggestListView;
    //　名前入力
    private EditText nameEditText;
    private NameTextWatcher nameWatcher;
    private EnterKeyListener keyListener;


    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the soft keyboard as soon as the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_person_set_name);

        //インテント取得
        Intent intent = getIntent();
        clusterType = intent.getIntExtra("cluster_type", -1);
        storageType = intent.getIntExtra("storage_type", -1);
        faceGroupPeople = intent.getParcelableArrayListExtra("face_group_people_list");

        //ツールバーセットアップ
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.slide_show_bar_bg));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
        }

        //入力候補リストビュー
        suggestListView = (ListView) findViewById(R.id.suggestNameList);
        // Each suggestion is drawn by its peopleName rather than by the adapter's default text,
        // with the text forced to black.
        suggestListView.setAdapter(new ArrayAdapter<Person>(this, android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            @NonNull
            public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(getItem(position).peopleName);
                textView.setTextColor(Color.BLACK);
                return view;
            }
        });
        // 入力候補クリック
        suggestListView.setOnItemClickListener((adapterView, view, position, id) -> {
            // 候補選択時の処理
            Person person = (Person) suggestListView.getItemAtPosition(position);
            // Setting the text fires NameTextWatcher, which reloads the suggestions for the chosen
            // name.
            nameEditText.setText(person.peopleName);
        });

        //入力機能セットアップ
        nameWatcher = new NameTextWatcher();
        keyListener = new EnterKeyListener();
        nameEditText = (EditText) findViewById(R.id.personNameEditText);
        nameEditText.addTextChangedListener(nameWatcher);
        nameEditText.setOnKeyListener(keyListener);

        // テキストクリア
        ImageButton clearButton = (ImageButton) findViewById(R.id.clearPersonNameButton);
        if (clearButton != null) {
            // Clearing to null leaves the field empty, so NameTextWatcher empties the suggestion
            // list.
            clearButton.setOnClickListener(view -> nameEditText.setText(null));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // The fix item in this menu is the one that onOptionsItemSelected routes to submitName.
        menuInflater.inflate(R.menu.menu_cluster_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tag_fix) {
            // submitName always returns true, so the item counts as handled whether or not the
            // save later succeeds.
            return submitName();
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen without setting a result.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 名前入力に対する候補のロード
     *
     * @param clusterType クラスタの種類
     * @param name        入力した名前文字列
     */
    private void loadSuggestions(int clusterType, String name) {
        // Runs on the UI thread from the text watcher and queries the people table by name
        // synchronously, so every change that reaches it costs one database search.
        List<Person> people = PeopleDao.searchUserPeopleByName(
                this, JsbvSchemaHelper.getInstance(this).getReadableDatabase(), name);
        // The cast holds because onCreate installs an ArrayAdapter<Person>; clear followed by
        // addAll replaces the list and refreshes the ListView.
        ArrayAdapter<Person> adapter = (ArrayAdapter<Person>) suggestListView.getAdapter();
        adapter.clear();
        adapter.addAll(people);
    }

    /**
     * 設定する名前の保存
     */
    private Boolean submitName(){
        //ソフトウェアキーボードを閉じる
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before the progress dialog appears.
        imm.hideSoftInputFromWindow(findViewById(R.id.personNameEditText).getWindowToken(), 0);

        //グループとの紐づけを保存
        FaceGroupDataSource source = PeopleApiFactory.create();
        String name = nameEditText.getText().toString();
        try {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                private ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog cannot be dismissed by Back or by touching outside it, so the
                    // user stays here until onSaveResult dismisses it.
                    progressDialog = new ProgressDialog(SetPersonNameActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIcon(R.drawable.app_icon);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    return saveInBackground(voids);
                }

                protected Boolean saveInBackground(Void[] voids){
                    // The account id is fetched first; the name check then rejects an empty name
                    // or one longer than 12 characters, and returns false so that onSaveResult
                    // shows the error toast.
                    long accountId = JsbvClient.refreshAccount((Context) SetPersonNameActivity.this).id;
                    if (TextUtils.isEmpty(name) || name.length() > 12) {
                        return false;
                    }

                    // ユーザー顔情報追加
                    Person person = PeopleDao.findUserPeopleByName(SetPersonNameActivity.this, name);
                    if(person == null){
                        person = new Person();
                        person.peopleName = name;
                        person.serverId = source.lookupIdByName(accountId, name);
                    }
                    // Copied to an effectively final local because the lambda below captures it.
                    Person finalPerson = person;
                    // Inside the lambda, faceGroupPeople is a single entry and hides the list
                    // field of the same name.
                    Stream.of(faceGroupPeople).forEach(faceGroupPeople -> {
                        final long exServiceId;
                        final boolean isLocal;
                        // Storage type 2 finds the file in the local media table and uses its
                        // chargeAccountId with isLocal true; any other type uses the external
                        // media table and its exServiceId with isLocal false. Both look up the row
                        // whose server_id equals the entry's fileId.
                        if (faceGroupPeople.storageType == 2) {
                            Cursor exMediaCursor = getContentResolver()
                                    .query(JSBVRecognitionProvider.LOCAL_MEDIA_URI, null, "server_id=?", new String[]{Long.toString(faceGroupPeople.fileId)}, null);
                            // A null cursor or a missing row ends this entry early, so it gets no
                            // saveSelection call and its fields stay unchanged.
                            if(exMediaCursor == null){
                                return;
                            }
                            if(!exMediaCursor.moveToFirst()){
                                exMediaCursor.close();
                                return;
                            }
                            exServiceId = Media.fromCursor(exMediaCursor).chargeAccountId;
                            exMediaCursor.close();
                            isLocal = true;
                        } else {
                            Cursor exMediaCursor = getContentResolver()
                                    .query(JSBVRecognitionProvider.EX_MEDIA_URI, null, "server_id=?", new String[]{Long.toString(faceGroupPeople.fileId)}, null);
                            if(exMediaCursor == null){
                                return;
                            }
                            if(!exMediaCursor.moveToFirst()){
                                exMediaCursor.close();
                                return;
                            }
                            exServiceId = Media.fromCursor(exMediaCursor).exServiceId;
                            exMediaCursor.close();
                            isLocal = false;
                        }
                        // Links the face group's serverId to the person's serverId; only a true
                        // result updates the entry locally.
                        boolean isSetPerson = source.saveSelection(exServiceId, isLocal,
                                faceGroupPeople.serverId, Long.valueOf(finalPerson.serverId), true);
                        if (isSetPerson) {
                            // On success the entry's displayFlag is set to 0 and it points at the
                            // person, and both the face group row and the user person are written
                            // locally. Because the entry object itself changes, the list sent back
                            // in the result shows the new link.
                            faceGroupPeople.displayFlag = 0;
                            faceGroupPeople.userPeopleId = finalPerson.serverId;
                            PeopleDao.updateFaceGroupPeople(SetPersonNameActivity.this, faceGroupPeople);
                            PeopleDao.insertUserPeople(SetPersonNameActivity.this, finalPerson);
                        }
                    });
                    // Returns true even when some or all entries were skipped, so only the name
                    // check produces false.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean status) {
                    onSaveResult(status);
                }

                // Called on the UI thread through onPostExecute, and always dismisses the dialog
                // first.
                protected void onSaveResult(Boolean status) {
                    super.onPostExecute(status);
                    progressDialog.dismiss();
                    if(status == true){
                        //セットした人物名をIntentで返却
                        Intent intent = new Intent();
                        intent.putExtra("cluster_type", clusterType);
                        // Copies into a new ArrayList because the intent method takes an
                        // ArrayList; the entries keep the updates made in the background.
                        intent.putParcelableArrayListExtra("result_cluster", new ArrayList<>(faceGroupPeople));
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        // A false status comes only from the name check, so the message concerns
                        // the name's length; the screen stays open for another try.
                        Toast.makeText(SetPersonNameActivity.this, R.string.people_activity_error_over_length_name, Toast.LENGTH_LONG).show();
                    }
                }
            };
            // Uses the shared thread pool instead of the default serial executor, so the save does
            // not queue behind other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return true;
        }
        // Returns as soon as the task is started; the outcome is handled only in onSaveResult.
        return true;
    }

    /**
     * Keeps the suggestion list in step with the name field; only afterTextChanged does any work.
     */
    private class NameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int end = s.length();
            // While any UnderlineSpan is present in the text, the lookup is skipped and the
            // current suggestions stay as they are.
            Object spans[] = s.getSpans(0, end, Object.class);
            boolean hasUnderline = false;
            if (spans != null) {
                for (Object span : spans) {
                    if (span instanceof UnderlineSpan) {
                        hasUnderline = true;
                    }
                }
            }
            if (hasUnderline) {
                return;
            }
            // Empty text clears the suggestions without a query; otherwise the whole current text
            // is searched.
            if (TextUtils.isEmpty(s.toString())) {
                ((ArrayAdapter) suggestListView.getAdapter()).clear();
                return;
            }
            loadSuggestions(clusterType, s.toString());
        }
    }

    /**
     * Submits the name when Enter is pressed in the name field.
     */
    private class EnterKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is acted on, so one Enter press saves once; key-up and all other keys
            // return false and get their normal handling.
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                // Enterキーを検知
                return submitName();
            }
            return false;
        }
    }
}
