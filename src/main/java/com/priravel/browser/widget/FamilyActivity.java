/*
 * Screen for choosing which face groups count as family. An upper grid lists the current members
 * from FaceGroupRepository.loadSelected. A slide-up panel lists candidates read from the database.
 * Taps toggle check marks and record picks in maps keyed by grid position. The Add button and the
 * confirmed Reject dialog run background tasks that set the select flag on the server and in the
 * local database, and move entries between the two lists. MenuState and setEditMode keep the menu,
 * buttons and panel consistent. updateMenu needs the menu items that onCreateOptionsMenu assigns.
 */
package com.priravel.browser.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.BaseActivity;
import com.priravel.browser.R;

import jp.co.milarix.jsbv.client.FaceGroup;
import jp.co.milarix.jsbv.client.FaceGroupRepository;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyActivity extends BaseActivity {
    /**
     * Each state decides which of the reject and cancel menu items is visible. DELETE and
     * SELECT_FAMILY both show only cancel.
     */
    private enum MenuState {
        // カウントなし
        EMPTY,
        // 家族あり
        EXIST,
        // 削除モード
        DELETE,
        // 追加モード
        SELECT_FAMILY,
    }

    private ActionBar actionBar;
    private Button addButton;
    private Button rejectButton;
    private SlideBottomPanel bottomPanel;
    private TextView emptyView;
    private TextView countView;

    private GridView familyGrid;
    private GridView candidateGrid;
    /**
     * These lists also back the adapters, so the background tasks' add and remove calls change
     * what the grids show.
     */
    private List<FaceGroup> homeCandidates;
    private List<FaceGroup> familyMembers;
    // key:listview position, value:FaceGroup
    private HashMap<Integer, FaceGroup> selectedCandidates = new HashMap<>();
    private HashMap<Integer, FaceGroup> selectedMembers = new HashMap<>();

    private MenuItem rejectItem;
    private MenuItem cancelItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // get ActionBar for SupportLibrary
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
        }
        addButton = (Button) findViewById(R.id.addFamily);
        addButton.setOnClickListener(new AddClickListener());
        emptyView = (TextView) findViewById(R.id.emptyFamily);
        countView = (TextView) findViewById(R.id.familyCount);
        rejectButton = (Button) findViewById(R.id.rejectButton);
        rejectButton.setOnClickListener(new RejectClickListener());
        // set strings
        countView.setText(getString(R.string.family_selected, 0));
        emptyView.setText(R.string.family_empty);
        // set list view settings
        homeCandidates = new ArrayList<>();
        // The query result is copied into a new ArrayList owned by the activity, so the Add and
        // Reject tasks can add to it and remove from it.
        homeCandidates.addAll(loadHomeCandidates());
        bottomPanel = (SlideBottomPanel) findViewById(R.id.sbv);
        candidateGrid = (GridView) findViewById(R.id.list_view);
        FamilyAdapter candidateAdapter = new FamilyAdapter(this, homeCandidates, selectedCandidates);
        // The candidate adapter is selectable from the start, but setEditMode(false) disables
        // candidateGrid until the panel is shown.
        candidateAdapter.setSelectable(true);
        candidateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The view's checked state is toggled first, and the map then mirrors it.
                // notifyDataSetChanged makes getView redraw each check mark from the map.
                FamilyImageView image = (FamilyImageView) item.findViewById(R.id.familyIcon);
                image.toggle();
                if (image.isChecked()) {
                    selectedCandidates.put(position, (FaceGroup) ((ArrayAdapter)candidateGrid.getAdapter()).getItem(position));
                } else {
                    selectedCandidates.remove(position);
                }
                // Add is enabled only while at least one candidate is picked; unpicking the last
                // one disables it again.
                addButton.setEnabled(selectedCandidates.size() > 0);
                ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
        addButton.setEnabled(false);
        candidateGrid.setAdapter(candidateAdapter);
        // The members come from FaceGroupRepository.loadSelected; getFamilyCount counts this
        // in-memory list.
        familyMembers = FaceGroupRepository.loadSelected(this);
        familyGrid = (GridView) findViewById(R.id.familyList);
        FamilyAdapter familyAdapter = new FamilyAdapter(this, familyMembers, selectedMembers);
        familyGrid.setAdapter(familyAdapter);
        familyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                FamilyImageView image = (FamilyImageView) item.findViewById(R.id.familyIcon);
                image.toggle();
                if (image.isChecked()) {
                    selectedMembers.put(position, (FaceGroup) ((ArrayAdapter)familyGrid.getAdapter()).getItem(position));
                } else {
                    selectedMembers.remove(position);
                }
                rejectButton.setEnabled(selectedMembers.size() > 0);
                ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
        rejectButton.setEnabled(false);
        // setup sliding panel for selecting new families
        bottomPanel.setOnDisplayPanelListener(new SlideBottomPanel.OnDisplayPanelListener() {
            @Override
            public void onDisplayPanel() {
                // Opening the panel switches to SELECT_FAMILY, so only the cancel item is visible
                // while candidates are chosen.
                updateMenu(MenuState.SELECT_FAMILY);
                addButton.setVisibility(View.VISIBLE);
                // Converts 55dp to pixels with rounding. At density 2.0 this gives 55*2+0.5 =
                // 110.5, which truncates to 110 px. The same bottom padding goes on the panel and
                // its grid.
                int px = (int) ((55 * getResources().getDisplayMetrics().density) + 0.5f);
                bottomPanel.setPadding(0, 0, 0, px);
                bottomPanel.findViewById(R.id.list_view).setPadding(0, 0, 0, px);
                candidateGrid.setEnabled(true);
            }
        });
        findViewById(R.id.pullup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomPanel.displayPanel();
            }
        });
        // Starts outside edit mode. The menu items do not exist yet, so the menu state is set
        // later in onCreateOptionsMenu.
        setEditMode(false);
    }

    /**
     * rejectItem and cancelItem are null until onCreateOptionsMenu runs, so this must not be
     * called before then.
     */
    private void updateMenu(MenuState state) {
        switch (state) {
            case EMPTY:
                rejectItem.setVisible(false);
                cancelItem.setVisible(false);
                break;
            case EXIST:
                rejectItem.setVisible(true);
                cancelItem.setVisible(false);
                break;
            case DELETE:
            case SELECT_FAMILY:
                rejectItem.setVisible(false);
                cancelItem.setVisible(true);
                break;
        }
    }

    /**
     * true hides the panel's bottom layout, shows the Reject button and makes member icons
     * clickable. false undoes all of that: it refreshes the count and empty text, clears both
     * selection maps, hides Add, removes the panel padding and disables the candidate grid.
     */
    private void setEditMode(boolean enable) {
        if (enable) {
            bottomPanel.findViewById(R.id.bottomLayout).setVisibility(View.GONE);
            rejectButton.setVisibility(View.VISIBLE);
            ((FamilyAdapter)familyGrid.getAdapter()).setSelectable(true);
        } else {
            // 家族数の表示を更新し、家族の選択を解除する
            int count = getFamilyCount();
            // With no members, the empty message is shown instead of the grid.
            emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
            countView.setText(getString(R.string.family_selected, count));
            selectedMembers.clear();
            final FamilyAdapter adapter = (FamilyAdapter)familyGrid.getAdapter();
            adapter.notifyDataSetChanged();
            adapter.setSelectable(false);
            // 候補選択取り消し＆非表示
            bottomPanel.findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.GONE);
            selectedCandidates.clear();
            ((FamilyAdapter)candidateGrid.getAdapter()).notifyDataSetChanged();
            addButton.setVisibility(View.GONE);
            addButton.setEnabled(false);
            bottomPanel.setPadding(0, 0, 0, 0);
            bottomPanel.findViewById(R.id.list_view).setPadding(0, 0, 0, 0);
            candidateGrid.setEnabled(false);
        }
    }

    /**
     * Both queries use the same filter with args "0","1","10": select_flag=0, home_flag=1 and
     * face_count>=10. Manage faces come first in the combined list, followed by Js3 faces.
     */
    private List<FaceGroup> loadHomeCandidates() {
        final SQLiteDatabase db = JsbvSchemaHelper.getInstance(this).getReadableDatabase();
        final String[] args = new String[] {"0","1","10"};
        List<FaceGroup> manageFaces =
                FaceGroupRepository.queryManageFaces(this, db, "select_flag=? and home_flag=? and face_count>=?", args);
        List<FaceGroup> js3Faces =
                FaceGroupRepository.queryJs3Faces(this, db, "select_flag=? and home_flag=? and face_count>=?", args);
        List<FaceGroup> candidateList = new ArrayList<>();
        candidateList.addAll(manageFaces);
        candidateList.addAll(js3Faces);
        return candidateList;
    }

    /**
     * Counts the in-memory list, so it reflects the Add and Reject tasks without another database
     * read.
     */
    private int getFamilyCount() {
        return familyMembers.size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_family, menu);
        rejectItem = menu.findItem(R.id.reject);
        cancelItem = menu.findItem(R.id.cancel);
        // The first menu state depends on the count: EXIST when there are members, EMPTY
        // otherwise.
        updateMenu(getFamilyCount() > 0 ? MenuState.EXIST : MenuState.EMPTY );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving any pending selection.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Entering delete mode shows cancel instead of reject and makes member icons selectable.
        if ( item.getItemId() == rejectItem.getItemId()) {
            updateMenu(MenuState.DELETE);
            setEditMode(true);
            return true;
        }
        if ( item.getItemId() == cancelItem.getItemId()) {
            // 削除・追加モード終了処理
            if (bottomPanel.isPanelDisplayed()) {
                bottomPanel.hidePanel();
            }
            if (getFamilyCount() > 0) {
                updateMenu(MenuState.EXIST);
            } else {
                updateMenu(MenuState.EMPTY);
            }
            setEditMode(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 「追加」ボタンクリック時の処理
     */
    private class AddClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Server and database updates run on the thread pool, not the UI thread. The dialog is
            // shown in onPostExecute, which runs on the UI thread.
            addButton.setEnabled(false);
            final HashMap<Integer, FaceGroup> picked = new HashMap<>(selectedCandidates);
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    SQLiteDatabase db = JsbvSchemaHelper.getInstance(FamilyActivity.this).getWritableDatabase();
                    for(Map.Entry<Integer, FaceGroup> entry : picked.entrySet()) {
                        FaceGroup member = entry.getValue();
                        int type;
                        // Type 1 is used when exServiceId is positive and type 2 otherwise.
                        // loadIcon uses the same rule to pick between the manage and Js3 icon
                        // paths.
                        if (member.exServiceId != null && member.exServiceId > 0) {
                            type = 1;
                        } else {
                            type = 2;
                        }
                        // 選択フラグの更新
                        FaceGroupRepository.updateSelectFlagOnServer(getApplicationContext(), type, member.serverId, true);
                        member.selectFlag = 1;
                        // ローカルの状態更新
                        FaceGroupRepository.updateFace(db, type, member);
                    }
                    // Returns how many candidates were picked, not the new family total, and the
                    // dialog message shows that number.
                    return picked.size();
                }

                @Override
                protected void onPostExecute(Integer familyCount) {
                    for (FaceGroup member : picked.values()) {
                        familyMembers.add(member);
                        homeCandidates.remove(member);
                    }
                    ((FamilyAdapter) familyGrid.getAdapter()).notifyDataSetChanged();
                    ((FamilyAdapter) candidateGrid.getAdapter()).notifyDataSetChanged();
                    showAddResult(familyCount);
                }

                private void showAddResult(Integer familyCount) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(FamilyActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder
                            .setTitle(R.string.family_add_dialog_title)
                            .setMessage(String.format(getString(R.string.family_add_dialog_message), familyCount))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After OK, the panel closes and edit mode resets, which also
                                    // clears selectedCandidates. The menu then moves to EXIST,
                                    // since at least one member was just added.
                                    bottomPanel.hidePanel();
                                    setEditMode(false);
                                    updateMenu(MenuState.EXIST);
                                }
                            })
                            .create()
                            .show();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 「削除」ボタンクリック時の処理
     */
    private class RejectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(FamilyActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder
                    .setTitle(R.string.family_reject_dialog_title)
                    .setMessage(String.format(getString(R.string.family_reject_dialog_message), selectedMembers.size()))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // reset
                            selectedMembers.clear();
                            // reset to bind empty collection
                            ((FamilyAdapter)familyGrid.getAdapter()).notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Mirrors the Add task with selectFlag 0: it updates the server, then
                            // the local row, and moves each member back into homeCandidates.
                            final HashMap<Integer, FaceGroup> picked = new HashMap<>(selectedMembers);
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    SQLiteDatabase db = JsbvSchemaHelper.getInstance(FamilyActivity.this).getWritableDatabase();
                                    for(Map.Entry<Integer, FaceGroup> entry : picked.entrySet()) {
                                        FaceGroup member = entry.getValue();
                                        int type;
                                        if (member.exServiceId != null && member.exServiceId > 0) {
                                            type = 1;
                                        } else {
                                            type = 2;
                                        }
                                        // 選択フラグの更新
                                        FaceGroupRepository.updateSelectFlagOnServer(getApplicationContext(), type, member.serverId, false);
                                        member.selectFlag = 0;
                                        // ローカルの状態更新
                                        FaceGroupRepository.updateFace(db, type, member);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    for (FaceGroup member : picked.values()) {
                                        familyMembers.remove(member);
                                        homeCandidates.add(member);
                                    }
                                    onRejectFinished();
                                }

                                private void onRejectFinished() {
                                    // The menu state comes from the member count after removal, so
                                    // removing every member leads to EMPTY.
                                    updateMenu(getFamilyCount() > 0 ? MenuState.EXIST : MenuState.EMPTY);
                                    setEditMode(false);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * GridViewに顔アイコンを表示するアダプタです。
     */
    private class FamilyAdapter extends ArrayAdapter<FaceGroup> {

        /**
         * This is the activity's own map, not a copy, so its put and remove calls show up on the
         * next getView.
         */
        private HashMap<Integer, FaceGroup> checkedItems;

        /**
         * isEnabled returns this value for every position, so while it is false no item in the
         * grid can be clicked.
         */
        private boolean selectable;

        /**
         * Constructor
         *
         * @param context GridViewを持つActivity
         * @param contents 表示するFaceGroupのリスト
         * @param checkedItems 選択中の項目
         */
        public FamilyAdapter(Context context, List<FaceGroup> contents,
                HashMap<Integer, FaceGroup> checkedItems) {
            super(context, R.layout.family_list_item, contents);
            this.checkedItems = checkedItems;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates the item layout only when no recycled view is supplied; otherwise the
                // recycled view is reused.
                convertView = LayoutInflater.from(FamilyActivity.this).inflate(R.layout.family_list_item, null);
            }
            FamilyImageView imageView = (FamilyImageView) convertView.findViewById(R.id.familyIcon);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            FaceGroup faceGroup = getItem(position);
            // The icon is decoded from its file on every getView call.
            imageView.setImageDrawable(loadIcon(faceGroup));
            // The check mark always follows the map, so a recycled view never keeps the previous
            // item's mark.
            imageView.setChecked(checkedItems.containsKey(position));
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        private Drawable loadIcon(FaceGroup member) {
            // A positive exServiceId selects the manage-face path; otherwise the Js3 path is used.
            final boolean isManage = (member.exServiceId != null && member.exServiceId > 0);
            File f = new File(isManage
                    ? FaceGroupRepository.getManageFacePath(getContext(), member)
                    : FaceGroupRepository.getJs3FacePath(getContext(), member));
            return BitmapDrawable.createFromPath(f.getAbsolutePath());
        }
    }
}
