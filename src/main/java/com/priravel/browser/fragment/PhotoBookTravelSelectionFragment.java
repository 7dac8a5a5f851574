/*
 * Shows the travels given at creation, each with its name and formatted period, and lets the user
 * pick one to build a photo book from, or ask to set dates instead. The list is read from the
 * arguments bundle each time the view is created, and nothing else is saved. The first travel is
 * checked on entry, and the create button is enabled only when the list is non-empty. Both buttons
 * report to the host activity's listener, which onAttach sets and onDetach drops.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.priravel.browser.R;
import com.priravel.browser.photobook.Travel;
import com.priravel.browser.widget.PhotoBookTravelSelectionItemLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

import org.threeten.bp.format.DateTimeFormatter;

public class PhotoBookTravelSelectionFragment extends BaseActionFragment {

    /**
     * Host activity callback, set in onAttach and set to null in onDetach.
     */
    private OnPhotoBookTravelSelectionListener listener;

    public static PhotoBookTravelSelectionFragment newInstance(ArrayList<Travel> travels) {
        PhotoBookTravelSelectionFragment fragment = new PhotoBookTravelSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("ARG_TRAVEL_LIST", travels);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoBookTravelSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoBookTravelSelectionListener) {
            listener = (OnPhotoBookTravelSelectionListener) context;
        } else {
            throw new ClassCastException(
                    context + " must implement OnPhotoBookTravelSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_travel_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_travel_selection));

        ListView travelList = (ListView) view.findViewById(R.id.list_travel);
        Button setDateButton = (Button) view.findViewById(R.id.btn_set_date);
        Button createButton = (Button) view.findViewById(R.id.btn_create_album);

        // Read under the key newInstance writes, so newInstance has to be given a non-null list
        // for the size checks below.
        final ArrayList<Travel> travels = getArguments().getParcelableArrayList("ARG_TRAVEL_LIST");
        travelList.setAdapter(new TravelAdapter(travels));

        // Pre-checking row 0 gives the create button a selection before any tap.
        if (travels.size() > 0) {
            travelList.setItemChecked(0, true);
        }
        // Disabling the button on an empty list keeps its click handler from indexing into an
        // empty list.
        createButton.setEnabled(travels.size() > 0);

        createButton.setOnClickListener(v -> {
            // The checked row indexes the same list the adapter shows, so row n maps straight to
            // travels.get(n).
            Travel travel = travels.get(travelList.getCheckedItemPosition());
            listener.onTravelSelected(PhotoBookTravelSelectionFragment.this, travel.name,
                    travel.period);
        });

        // Date setting is left entirely to the host; the fragment only passes itself.
        setDateButton.setOnClickListener(v -> listener.onSetDateRequested(
                PhotoBookTravelSelectionFragment.this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Static adapter over the caller's list reference; item ids are simply the positions.
     */
    private static class TravelAdapter extends BaseAdapter {
        private final List<Travel> travels;
        private final DateTimeFormatter dateFormatter =
                DateTimeFormatter.ofPattern("y/M/d");

        private TravelAdapter(List<Travel> travels) {
            this.travels = travels;
        }

        @Override
        public int getCount() {
            return travels.size();
        }

        @Override
        public Object getItem(int position) {
            return getTravel(position);
        }

        public Travel getTravel(int position) {
            return travels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_photo_book_travel_selection, parent,
                        false);
            }

            Travel travel = getTravel(position);

            // The root of the inflated item layout must be a PhotoBookTravelSelectionItemLayout,
            // because convertView is cast to it directly.
            PhotoBookTravelSelectionItemLayout itemView =
                    (PhotoBookTravelSelectionItemLayout) convertView;
            itemView.setAlbumTitle(travel.name);
            // Both ends of the period are formatted with the unpadded y/M/d pattern and placed
            // into a localized from-to string.
            itemView.setPeriod(context.getString(R.string.format_from_a_to_b,
                    travel.period.getStartDate().format(dateFormatter),
                    travel.period.getEndDate().format(dateFormatter)));

            return convertView;
        }
    }

    public interface OnPhotoBookTravelSelectionListener {

        void onTravelSelected(PhotoBookTravelSelectionFragment fragment,
                              String title, PhotoBookPeriod period);

        void onSetDateRequested(PhotoBookTravelSelectionFragment fragment);

    }

}
