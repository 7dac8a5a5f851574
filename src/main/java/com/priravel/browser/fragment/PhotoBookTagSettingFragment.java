/*
 * Lets the user toggle a set of photo book tags in a multi-choice grid and hands the result back
 * to the host activity. On first creation the tags come from the arguments, and after recreation
 * they come from saved state; either way each one is copied into the fragment's own tags list.
 * That list is what the grid adapter shows, what onSaveInstanceState stores and what the confirm
 * button passes on. A tap flips a tag's checked flag and redraws the grid, and getView then copies
 * that flag into both the item view and the grid's checked state.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoBookOption;
import com.priravel.browser.widget.TagEditItemView;

import java.util.ArrayList;
import java.util.List;

public class PhotoBookTagSettingFragment extends BaseActionFragment {

    private static final String ARG_ALBUM_TYPE = "arg_album_type";
    private static final String ARG_TAG_LIST = "arg_tag_list";
    private static final String STATE_TAG_LIST = "state_tag_list";

    /**
     * Set in onAttach from the host activity and not cleared anywhere in this class, so the
     * confirm click can always call it while attached.
     */
    private OnPhotoBookTagSettingListener listener;

    private GridView tagGrid;
    private int albumType;
    /**
     * Working list that the grid edits in place; onCreate fills it, so it must already hold every
     * tag before onViewCreated builds the adapter on it.
     */
    private ArrayList<PhotoBookOption.Tag> tags = new ArrayList<>();

    /**
     * The album type and tags travel in the arguments bundle, because onCreate reads both back
     * from getArguments(); creating the fragment with only the empty constructor leaves no
     * arguments to read.
     */
    public static PhotoBookTagSettingFragment newInstance(int albumType,
            @NonNull ArrayList<PhotoBookOption.Tag> tags) {
        PhotoBookTagSettingFragment fragment = new PhotoBookTagSettingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ALBUM_TYPE, albumType);
        args.putParcelableArrayList(ARG_TAG_LIST, tags);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoBookTagSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoBookTagSettingListener) {
            listener = (OnPhotoBookTagSettingListener) context;
        } else {
            throw new ClassCastException(
                    context + " must implement OnPhotoBookTagSettingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs again whenever the fragment is recreated, so tags are rebuilt from the saved
        // state if there is one, otherwise from the arguments.
        albumType = getArguments().getInt(ARG_ALBUM_TYPE);

        // Saved state wins because it holds the flags as the user last left them, while the
        // arguments still hold the list as first passed to newInstance.
        ArrayList<PhotoBookOption.Tag> tagList = savedInstanceState != null
                ? savedInstanceState.getParcelableArrayList(STATE_TAG_LIST)
                : getArguments().getParcelableArrayList(ARG_TAG_LIST);
        // Each entry is taken through copy() rather than added as the object read from the bundle.
        for (PhotoBookOption.Tag tag : tagList) {
            tags.add(tag.copy());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the working list under the key onCreate checks first, so the checked flags
        // survive recreation.
        outState.putParcelableArrayList(STATE_TAG_LIST, tags);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_book_tag_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_tag_setting));

        tagGrid = (GridView) view.findViewById(R.id.grid_tag);
        tagGrid.setAdapter(new TagAdapter(getActivity(), tags));
        // Multiple choice lets several cells be marked checked at once through the setItemChecked
        // call in getView.
        tagGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        tagGrid.setOnItemClickListener((parent, view1, position, id) -> {
            TagAdapter adapter = (TagAdapter) parent.getAdapter();
            PhotoBookOption.Tag tag = adapter.getItem(position);
            if (tag != null) {
                // The tag's checked flag is the source of truth. The redraw below pushes it into
                // the item view and the grid.
                tag.checked = !tag.checked;
            }
            adapter.notifyDataSetChanged();
        });

        // album type 3 shows the pet selection message
        TextView messageView = (TextView) view.findViewById(R.id.txt_tag_setting_message);
        messageView.setText(albumType == 3 ?
                R.string.message_photo_book_kind_pet_selection :
                R.string.message_photo_book_kind_custom_selection);

        Button settingButton = (Button) view.findViewById(R.id.btn_setting);
        // The listener receives the fragment's own working list, not a copy, with each tag's
        // checked flag as the taps left it.
        settingButton.setOnClickListener(v -> listener.onTagsConfirmed(
                PhotoBookTagSettingFragment.this, tags));
    }

    /**
     * ArrayAdapter keeps a reference to the list it is given, here the same tags list, so a flag
     * flipped in the click handler shows up on the next getView without rebuilding the adapter.
     */
    private class TagAdapter extends ArrayAdapter<PhotoBookOption.Tag> {
        private final LayoutInflater inflater;

        TagAdapter(@NonNull Context context, @NonNull List<PhotoBookOption.Tag> tags) {
            super(context, R.layout.tag_edit_item, tags);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView,
                @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tag_edit_item, parent, false);
            }

            PhotoBookOption.Tag tag = getItem(position);

            TagEditItemView itemView = (TagEditItemView) convertView.findViewById(R.id.text1);
            if (tag != null) {
                itemView.setText(tag.name);
                itemView.setChecked(tag.checked);
            }
            // Mirrors the item view's state into the grid on every redraw, so the grid's checked
            // positions follow the tags' flags rather than only the taps.
            tagGrid.setItemChecked(position, itemView.isChecked());

            return convertView;
        }
    }

    /**
     * Must be implemented by the host activity; it is called only from the confirm button.
     */
    public interface OnPhotoBookTagSettingListener {

        void onTagsConfirmed(PhotoBookTagSettingFragment fragment,
                             ArrayList<PhotoBookOption.Tag> tags);

    }

}
