/*
 * Shows the saved albums whose delete flag is 0 in a list and passes every user action to the host
 * activity, which must implement OnPhotoBookListListener. onAttach binds the host and onDetach
 * drops it. onViewCreated loads the rows from the database into the adapter and wires the open,
 * create and delete actions. A delete goes through PhotoBookDeleteDialog, which reports back to
 * onActivityResult under REQUEST_DELETE, and only then is the host asked to delete. removeAlbum
 * takes a row out of the shown adapter without touching the database.
 */
package com.priravel.browser.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.priravel.browser.R;
import com.priravel.browser.widget.PhotoBookListAdapter;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

/**
 * 保存済みフォトブック（削除されていないアルバム）の一覧画面。
 */
public class PhotoBookListFragment extends BaseActionFragment {

    /**
     * Request code given to the delete dialog, so onActivityResult can tell its result apart from
     * others.
     */
    private static final int REQUEST_DELETE = 1;

    private OnPhotoBookListListener listener;

    private PhotoBookListAdapter adapter;

    /**
     * The fragment starts with an empty arguments bundle rather than none.
     */
    public static PhotoBookListFragment newInstance() {
        PhotoBookListFragment fragment = new PhotoBookListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public PhotoBookListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking here makes a host without the listener fail as soon as the fragment is
        // attached, instead of at the first click.
        if (!(context instanceof OnPhotoBookListListener)) {
            throw new ClassCastException(context + " must implement OnPhotoBookListListener");
        }
        listener = (OnPhotoBookListListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_photo_book_list));

        // delete_flag 0 の行が一覧の対象。
        adapter = new PhotoBookListAdapter(getContext(), PhotoAlbumDao.findByDeleteFlag(
                JsbvSchemaHelper.getInstance(getContext()).getReadableDatabase(), 0));
        // 削除ボタンは確認ダイアログを経て、結果を onActivityResult で受ける。
        adapter.setDeleteListener(albumId -> PhotoBookDeleteDialog.newInstance(this, REQUEST_DELETE, albumId)
                .show(getFragmentManager(), "PhotoBookDeleteDialog"));

        ListView listView = (ListView) view.findViewById(R.id.list_photo_book);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The row is taken from the adapter by position, so it reflects any removeAlbum that
            // has already changed the list.
            PhotoAlbumDto album = adapter.getItem(position);
            listener.onAlbumOpened(album.id, album.albumType);
        });

        Button createButton = (Button) view.findViewById(R.id.btn_create);
        createButton.setOnClickListener(v -> listener.onCreateAlbumRequested());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DELETE && resultCode == Activity.RESULT_OK) {
            // A missing extra gives 0 as the album id passed to the host.
            listener.onAlbumDeleteRequested(data.getLongExtra(PhotoBookDeleteDialog.EXTRA_SERVER_ID, 0));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds a reference to the activity.
        listener = null;
    }

    /**
     * 一覧からアルバムを取り除く。表示中でなければ、次の onViewCreated で DB から読み直す。
     */
    public void removeAlbum(long albumId) {
        // adapter is null before the first onViewCreated; an id that is not in the list is
        // ignored.
        if (adapter != null) {
            PhotoAlbumDto album = adapter.findAlbumById(albumId);
            if (album != null) {
                adapter.remove(album);
            }
        }
    }

    public interface OnPhotoBookListListener {

        void onAlbumOpened(long albumId, int albumType);

        void onCreateAlbumRequested();

        void onAlbumDeleteRequested(long albumId);
    }
}
