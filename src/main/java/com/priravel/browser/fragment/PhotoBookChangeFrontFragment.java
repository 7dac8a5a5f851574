/*
 * Lets the user pick a cover photo for a photo book from a grid of selected photos. newInstance
 * packs the photo list and the current cover into the arguments, and onViewCreated rebuilds the
 * grid adapter from them, so each view creation starts again from the cover passed in. Tapping a
 * cell moves the adapter's cover marker and redraws the grid. The setting button reports the
 * adapter's current cover to the host through OnPhotoBookChangeFrontListener. The host must
 * implement that interface and also OnActionListener, which the base class checks first.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.Path;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.photobook.PhotoListModel;

import java.util.ArrayList;
import java.util.List;

public class PhotoBookChangeFrontFragment extends BaseActionFragment {

    /**
     * Kept apart from the base class's private listener; after onAttach both hold the same host
     * context.
     */
    private OnPhotoBookChangeFrontListener listener;

    public static PhotoBookChangeFrontFragment newInstance(
            ArrayList<PhotoListModel.Photo> selectedPhotos,
            PhotoListModel.Photo frontPhoto) {

        PhotoBookChangeFrontFragment fragment = new PhotoBookChangeFrontFragment();

        Bundle args = new Bundle();
        // Bundle stores parcelable lists only as ArrayList, which is why the factory takes that
        // type rather than a List.
        args.putParcelableArrayList(ARG_SELECTED_PHOTO_LIST, selectedPhotos);
        args.putParcelable(ARG_FRONT_PHOTO, frontPhoto);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The base call runs first and throws if the host lacks OnActionListener, before this
        // check for the second interface.
        super.onAttach(context);

        if (!(context instanceof OnPhotoBookChangeFrontListener)) {
            throw new ClassCastException(context + " must implement OnPhotoBookChangeFrontListener");
        }
        listener = (OnPhotoBookChangeFrontListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_change_front, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sends the cover title to the host through the base action channel each time the view is
        // created.
        sendAction(getString(R.string.title_change_cover));

        GridView gridView = view.findViewById(R.id.grid_photo);
        gridView.setOnItemClickListener((parent, clickedView, position, id) -> {
            // The choice lives only in the adapter, so a recreated view falls back to the cover
            // stored in the arguments.
            PhotoChangeFrontAdapter adapter = (PhotoChangeFrontAdapter) ((AdapterView) parent).getAdapter();
            adapter.setFrontPhoto(adapter.getItem(position));
            adapter.notifyDataSetChanged();
        });

        Button btnSetting = view.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(v -> {
            // Reads the adapter when clicked, so it reports the last cell tapped, or the original
            // cover if none was tapped.
            PhotoChangeFrontAdapter adapter = (PhotoChangeFrontAdapter) gridView.getAdapter();
            PhotoListModel.Photo frontPhoto = adapter.frontPhoto;
            listener.onFrontPhotoChanged(this, frontPhoto);
        });

        ArrayList<PhotoListModel.Photo> list = getArguments().getParcelableArrayList(ARG_SELECTED_PHOTO_LIST);
        PhotoListModel.Photo photo = getArguments().getParcelable(ARG_FRONT_PHOTO);
        // The handlers above look the adapter up only when they fire, so attaching it last is
        // enough.
        gridView.setAdapter(new PhotoChangeFrontAdapter(getContext(), list, photo));
    }

    private class PhotoChangeFrontAdapter extends ArrayAdapter<PhotoListModel.Photo> {

        private final LayoutInflater inflater;

        /**
         * Current cover choice, compared by serverId against each cell to pick its check icon.
         */
        private PhotoListModel.Photo frontPhoto;

        PhotoChangeFrontAdapter(Context context, List<PhotoListModel.Photo> photos, PhotoListModel.Photo photo) {
            super(context, R.layout.item_photo_book_change_front, photos);

            inflater = LayoutInflater.from(context);

            this.frontPhoto = photo;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Cells are recycled, so every step below must overwrite the previous photo's image
            // and check state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_photo_book_change_front, parent, false);
            }

            final PhotoListModel.Photo photo = getItem(position);
            final ImageView photoImage = convertView.findViewById(R.id.img_photo);
            final ImageView checkView = convertView.findViewById(R.id.img_check);

            if (photo != null) {
                // A storageType of 1 takes the image from THUMBNAIL_SIZE_PATH; any other value
                // uses jImageItemPath. Both are keyed by serverId.
                Path path = photo.storageType == 1 ?
                        MediaItem.THUMBNAIL_SIZE_PATH.getChild(photo.serverId) :
                        MediaItem.jImageItemPath.getChild(photo.serverId);
                // The tag records which photo this ImageView shows now, so a late callback for a
                // recycled cell can be ignored.
                photoImage.setTag(photo);

                AppComponents app = (AppComponents) getContext().getApplicationContext();
                Bitmap bitmap = app.getDataStore().loadBitmap(path, photo, new ThumbnailLoader.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Object identify, Bitmap data, int cnt) {
                        // This is a reference comparison: if the cell was rebound to another photo
                        // while loading, the stale bitmap is dropped.
                        if (data != null && identify == photoImage.getTag()) {
                            photoImage.setImageBitmap(data);
                        }
                    }
                }, position);

                // A null return means no bitmap is ready yet, so the placeholder shows until the
                // callback above fills it in.
                if (bitmap == null) {
                    photoImage.setImageResource(R.drawable.photo_l_default);
                } else {
                    photoImage.setImageBitmap(bitmap);
                }

                // Example: with a cover serverId of 42, only cells whose photo has serverId 42 get
                // the selected check.
                checkView.setImageResource(photo.serverId == frontPhoto.serverId ?
                        R.drawable.check_photo_selected_on : R.drawable.check_photo_selected_off);
            }

            return convertView;
        }

        void setFrontPhoto(PhotoListModel.Photo frontPhoto) {
            // Only changes state; the caller must call notifyDataSetChanged to redraw the checks.
            this.frontPhoto = frontPhoto;
        }
    }

    /**
     * Implemented by the host to receive the chosen cover together with the fragment that chose
     * it.
     */
    public interface OnPhotoBookChangeFrontListener {
        void onFrontPhotoChanged(PhotoBookChangeFrontFragment fragment, PhotoListModel.Photo photo);
    }

    private static final String ARG_SELECTED_PHOTO_LIST = "ARG_SELECTED_PHOTO_LIST";
    private static final String ARG_FRONT_PHOTO = "ARG_FRONT_PHOTO";
}
