/*
 * Edits one photo book before ordering it. Its state (server id, period, people, tags, flags,
 * photo list, cover and title) comes from the arguments or the saved state, and it is written back
 * under the same keys. The grid shows an album header row followed by the selected photos, which
 * are those whose isDummy is true. Buttons, taps and dialog answers are passed to the host
 * activity, which must implement OnPhotoBookDetailListener. setFrontPhoto and setTitle2 rebuild
 * the adapter; the other setters only store their value.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.Path;
import com.priravel.browser.photobook.PhotoBookOption;
import com.priravel.browser.photobook.PhotoListModel.Photo;
import com.priravel.browser.widget.LastRowSpacingDecoration;
import com.priravel.browser.widget.PhotoViewHolders;

import java.util.ArrayList;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * 編集中ドキュメント画面。表紙・タイトル・期間の下に、選択された写真を4列で並べる。
 * 保存済みアルバムは prevServerId を持ち、未保存なら null。
 */
public class PhotoBookDetailFragment extends BaseActionFragment
        implements PhotoBookUnorderedDialogFragment.OnPhotoBookUnorderedDialogListener {

    private OnPhotoBookDetailListener listener;

    private Long prevServerId;
    private PhotoBookPeriod period;
    private ArrayList<PhotoBookOption.People> peopleList;
    private ArrayList<PhotoBookOption.Tag> tagList;
    private int babyFlag;
    private ArrayList<Photo> photoList;
    private Photo frontPhoto;
    private String title;
    private int printFlag;

    public static PhotoBookDetailFragment newInstance(Long prevServerId, PhotoBookPeriod period,
            ArrayList<PhotoBookOption.People> people, ArrayList<PhotoBookOption.Tag> tags, int babyFlag,
            ArrayList<Photo> photos, Photo front, String title, int printFlag) {
        PhotoBookDetailFragment fragment = new PhotoBookDetailFragment();
        Bundle args = new Bundle();
        if (prevServerId != null) {
            // The key is written only when there is an id, so onCreate can tell a saved album from
            // an unsaved one by whether the key is present.
            args.putLong("arg_prev_server_id", prevServerId);
        }
        args.putParcelable("arg_photo_book_period", period);
        args.putParcelableArrayList("arg_people_list", people);
        args.putParcelableArrayList("arg_tag_list", tags);
        args.putInt("arg_baby_flag", babyFlag);
        args.putParcelableArrayList("arg_photo_list", photos);
        args.putParcelable("arg_front_photo", front);
        args.putString("arg_title", title);
        args.putInt("arg_print_flag", printFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive the callbacks, rather than failing at the first
        // click.
        if (!(context instanceof OnPhotoBookDetailListener)) {
            throw new ClassCastException(context + " must implement OnPhotoBookDetailListener");
        }
        listener = (OnPhotoBookDetailListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state wins over the arguments. onSaveInstanceState writes
        // every field under the argument keys, so a single read path serves both cases.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        // A missing key yields null rather than getLong's default of 0, which keeps an unsaved
        // album distinct from an id of 0.
        prevServerId = args.containsKey("arg_prev_server_id") ? args.getLong("arg_prev_server_id") : null;
        period = args.getParcelable("arg_photo_book_period");
        peopleList = args.getParcelableArrayList("arg_people_list");
        tagList = args.getParcelableArrayList("arg_tag_list");
        babyFlag = args.getInt("arg_baby_flag");
        photoList = args.getParcelableArrayList("arg_photo_list");
        frontPhoto = args.getParcelable("arg_front_photo");
        title = args.getString("arg_title");
        printFlag = args.getInt("arg_print_flag");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when non-null, mirroring newInstance.
        if (prevServerId != null) {
            outState.putLong("arg_prev_server_id", prevServerId);
        }
        outState.putParcelable("arg_photo_book_period", period);
        outState.putParcelableArrayList("arg_people_list", peopleList);
        outState.putParcelableArrayList("arg_tag_list", tagList);
        outState.putInt("arg_baby_flag", babyFlag);
        outState.putParcelableArrayList("arg_photo_list", photoList);
        outState.putParcelable("arg_front_photo", frontPhoto);
        outState.putString("arg_title", title);
        outState.putInt("arg_print_flag", printFlag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_photo_book_detail));

        // 先頭のアルバム行は1行を占め、写真は4列。
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the album row and spans all 4 columns; every photo takes one
                // column. With 6 selected photos this gives one full-width row, then rows of 4 and
                // 2.
                return position == 0 ? 4 : 1;
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LastRowSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.photo_book_last_row_spacing)));
        // The adapter gets a snapshot of the selection taken now; later changes to photoList show
        // only after refresh replaces the adapter.
        recyclerView.setAdapter(new DetailAdapter(getSelectedPhotos()));

        // The ordered label is shown only when printFlag is 1. It is set only when the view is
        // created, so setPrintFlag alone leaves it as it is.
        view.findViewById(R.id.txt_ordered).setVisibility(printFlag == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_edit).setOnClickListener(v -> listener.onEditRequested(this));
        view.findViewById(R.id.btn_save).setOnClickListener(v -> listener.onAddPhotoRequested(this));
        // The selection is computed again at click time, so the host gets the current selected
        // photos as a new list.
        view.findViewById(R.id.btn_order).setOnClickListener(
                v -> listener.onOrderRequested(this, getSelectedPhotos(), frontPhoto));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        listener = null;
    }

    /**
     * 未注文のまま離れるときの確認。答えは onSaveRequested / onDoNotSaveRequested に返る。
     */
    public void showUnorderedDialog() {
        // Shown on the child fragment manager, which makes this fragment the parent of the dialog.
        PhotoBookUnorderedDialogFragment.newInstance().show(getChildFragmentManager(),
                "PhotoBookUnorderedDialogFragment");
    }

    @Override
    public void onSaveRequested() {
        // A Save answer goes the same way as the save button.
        listener.onAddPhotoRequested(this);
    }

    @Override
    public void onDoNotSaveRequested() {
        listener.onRestartRequested();
    }

    private void showTitleDialog() {
        // The field starts with the current title. OK passes the typed text to setTitle2, which
        // refreshes the header; Cancel leaves the title as it is.
        final EditText editText = new EditText(getContext());
        editText.setText(title);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_edit_title)
                .setView(editText)
                .setPositiveButton(R.string.ok, (dialog, which) -> setTitle2(editText.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void refresh() {
        // Before the view exists or after it is destroyed there is nothing to redraw; the field
        // change still holds and shows on the next onViewCreated.
        View view = getView();
        if (view != null) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setAdapter(new DetailAdapter(getSelectedPhotos()));
        }
    }

    public Long getPrevServerId() {
        return prevServerId;
    }

    public void setPrevServerId(Long prevServerId) {
        this.prevServerId = prevServerId;
    }

    public PhotoBookPeriod getPeriod() {
        return period;
    }

    public void setPeriod(PhotoBookPeriod period) {
        this.period = period;
    }

    public ArrayList<PhotoBookOption.People> getPeopleList() {
        return peopleList;
    }

    public void setPeopleList(ArrayList<PhotoBookOption.People> peopleList) {
        this.peopleList = peopleList;
    }

    public ArrayList<PhotoBookOption.Tag> getTagList() {
        return tagList;
    }

    public void setTagList(ArrayList<PhotoBookOption.Tag> tagList) {
        this.tagList = tagList;
    }

    public int getBabyFlag() {
        return babyFlag;
    }

    public void setBabyFlag(int babyFlag) {
        this.babyFlag = babyFlag;
    }

    public ArrayList<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(ArrayList<Photo> photoList) {
        this.photoList = photoList;
    }

    /**
     * 選択状態（isDummy）の写真だけを一覧の順で返す。
     */
    public ArrayList<Photo> getSelectedPhotos() {
        ArrayList<Photo> selected = new ArrayList<>();
        // Keeps the order of photoList and returns a new list, so callers can change it without
        // touching photoList.
        for (Photo photo : photoList) {
            if (photo.isDummy) {
                selected.add(photo);
            }
        }
        return selected;
    }

    public Photo getFrontPhoto() {
        return frontPhoto;
    }

    public void setFrontPhoto(Photo frontPhoto) {
        this.frontPhoto = frontPhoto;
        // Rebuilds the adapter so the header shows the new cover.
        refresh();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle2(String title) {
        this.title = title;
        // Rebuilds the adapter so the header shows the new title.
        refresh();
    }

    public void setPrintFlag(int printFlag) {
        this.printFlag = printFlag;
    }

    /**
     * 位置0がアルバム行、以降が選択写真。
     */
    private class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<Photo> photos;

        DetailAdapter(ArrayList<Photo> photos) {
            this.photos = photos;
        }

        @Override
        public int getItemCount() {
            // One extra item for the album row, so an empty selection still shows the header.
            return photos.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new PhotoViewHolders.AlbumViewHolder(
                        inflater.inflate(R.layout.item_photo_book_detail_album, parent, false),
                        new PhotoViewHolders.AlbumViewHolder.AlbumActionListener() {
                            @Override
                            public void onEditFrontClick() {
                                // Sends the selected photos this adapter was built with, plus the
                                // current cover.
                                listener.onCoverPhotoChanged(photos, frontPhoto);
                            }

                            @Override
                            public void onFrontImageClick() {
                                // 表紙は serverId で探す（引数から戻した写真は別インスタンス）。
                                int index = 0;
                                // Keeps the last photo whose serverId matches. If none matches,
                                // index stays 0, so the first selected photo is opened.
                                for (int i = 0; i < photos.size(); i++) {
                                    if (photos.get(i).serverId == frontPhoto.serverId) {
                                        index = i;
                                    }
                                }
                                listener.onPhotoClicked(PhotoBookDetailFragment.this, photos, index);
                            }

                            @Override
                            public void onTitleClick() {
                                showTitleDialog();
                            }
                        });
            }
            PhotoViewHolders.PhotoViewHolder holder = new PhotoViewHolders.PhotoViewHolder(
                    inflater.inflate(R.layout.item_photo_book_detail_photo, parent, false),
                    position -> listener.onPhotoClicked(PhotoBookDetailFragment.this, photos, position - 1));
            // 長押しは写真を外すための閲覧画面へ。
            holder.imageView.setOnLongClickListener(v -> {
                listener.onPhotoRemoveRequested(PhotoBookDetailFragment.this, photos,
                        holder.getAdapterPosition() - 1);
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                PhotoViewHolders.AlbumViewHolder albumHolder = (PhotoViewHolders.AlbumViewHolder) holder;
                albumHolder.titleText.setText(title);
                // The pattern prints month and day without leading zeros.
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/M/d");
                albumHolder.periodText.setText(getString(R.string.format_from_a_to_b,
                        period.getStartDate().format(f), period.getEndDate().format(f)));
                bindPhoto(albumHolder.frontImage, frontPhoto, position);
            } else {
                // Items from position 1 on map to photos.get(position - 1).
                bindPhoto(((PhotoViewHolders.PhotoViewHolder) holder).imageView, photos.get(position - 1), position);
            }
        }
    }

    /** Loads the photo into imageView; the pages of PhotoBookDisplayFragment use it too. */
    static void bindPhoto(ImageView imageView, Photo photo, int position) {
        // Resets to the placeholder first, so a recycled view never keeps the previous photo while
        // the new one loads.
        imageView.setImageResource(R.drawable.photo_l_default);
        if (photo == null) {
            return;
        }
        // The storageType of the photo chooses the base path: 1 uses THUMBNAIL_SIZE_PATH, anything
        // else uses jImageItemPath. The photo's serverId becomes the last segment.
        Path path = (photo.storageType == 1 ? MediaItem.THUMBNAIL_SIZE_PATH : MediaItem.jImageItemPath)
                .getChild(photo.serverId);
        // The tag is set before the request is made. A late result is then applied only while this
        // view still shows the same photo, so results for a view that was bound again are dropped.
        imageView.setTag(photo);
        Bitmap bitmap = ((AppComponents) imageView.getContext().getApplicationContext()).getDataStore()
                .loadBitmap(path, photo, (item, data, status) -> {
                    if (data != null && item == imageView.getTag()) {
                        imageView.setImageBitmap(data);
                    }
                }, position);
        // A non-null result is already in memory and is shown at once; otherwise the callback sets
        // the bitmap later.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public interface OnPhotoBookDetailListener {

        void onEditRequested(PhotoBookDetailFragment fragment);

        void onCoverPhotoChanged(ArrayList<Photo> selectedPhotos, Photo frontPhoto);

        void onOrderRequested(PhotoBookDetailFragment fragment, ArrayList<Photo> photos, Photo frontPhoto);

        void onPhotoClicked(PhotoBookDetailFragment fragment, ArrayList<Photo> photos, int position);

        void onPhotoRemoveRequested(PhotoBookDetailFragment fragment, ArrayList<Photo> selectedPhotos, int index);

        void onAddPhotoRequested(PhotoBookDetailFragment fragment);

        void onRestartRequested();
    }
}
