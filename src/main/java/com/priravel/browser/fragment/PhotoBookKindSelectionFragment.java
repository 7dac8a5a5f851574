/*
 * Shows four photo book kind buttons and reports the user's pick to the host as an integer id. On
 * view creation it sets the title through the base action channel. Each button then sends a fixed
 * id: btn_child 1, btn_travel 2, btn_pet 3 and btn_custom 4.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priravel.browser.R;

public class PhotoBookKindSelectionFragment extends BaseActionFragment {

    private OnPhotoBookAlbumTypeSelectionListener listener;

    public static PhotoBookKindSelectionFragment newInstance() {
        PhotoBookKindSelectionFragment fragment = new PhotoBookKindSelectionFragment();

        Bundle args = new Bundle();
        // The arguments are empty but set, so getArguments returns a Bundle rather than null.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof OnPhotoBookAlbumTypeSelectionListener)) {
            // The host must implement this interface and also, through the base class,
            // OnActionListener.
            throw new ClassCastException(context + " must implement OnPhotoBookAlbumTypeSelectionListener");
        }
        listener = (OnPhotoBookAlbumTypeSelectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_kind_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sendAction(getString(R.string.title_photo_book));

        ((Button) view.findViewById(R.id.btn_child)).setOnClickListener(v -> listener.onAlbumTypeSelected(1));
        ((Button) view.findViewById(R.id.btn_travel)).setOnClickListener(v -> listener.onAlbumTypeSelected(2));
        ((Button) view.findViewById(R.id.btn_pet)).setOnClickListener(v -> listener.onAlbumTypeSelected(3));
        ((Button) view.findViewById(R.id.btn_custom)).setOnClickListener(v -> listener.onAlbumTypeSelected(4));
    }

    public interface OnPhotoBookAlbumTypeSelectionListener {
        /**
         * Receives 1 to 4 as wired in onViewCreated; this fragment sends no other value.
         */
        void onAlbumTypeSelected(int albumTypeId);
    }
}
