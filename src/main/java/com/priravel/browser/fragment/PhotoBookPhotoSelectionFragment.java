/*
 * Shows candidate photos for the book, lets the user mark them through PhotoSelectionAdapter, and
 * hands the result to the host. onCreate copies the photos from the arguments. onViewCreated drops
 * photos whose local path is missing, builds the adapter and layout manager over that list, shows
 * the period, and reports the count against a fixed total of 30. Selection changes flow from the
 * adapter through selectionListener to the host and the decision button. Period, people, tags and
 * baby flag are only held so the host can read or replace them.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoBookOption;
import com.priravel.browser.photobook.PhotoListModel;
import com.priravel.browser.widget.PhotoBookPhotoSelectionLayoutManager;
import com.priravel.browser.widget.PhotoSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

import org.threeten.bp.format.DateTimeFormatter;

public class PhotoBookPhotoSelectionFragment extends BaseActionFragment {
	public interface PhotoBookPhotoSelectionListener {
		void onPhotoCountChanged(int totalSelection, int currentSelection);

		void onDecision(PhotoBookPhotoSelectionFragment fragment);

		void onItemChanged(PhotoBookPhotoSelectionFragment fragment, int position);

		void onChangeCondition(PhotoBookPhotoSelectionFragment fragment);

		void onViewDestroyed(PhotoBookPhotoSelectionFragment fragment);
	}

	private PhotoBookPhotoSelectionListener listener8;

	private boolean fromDetail;
	private PhotoBookPeriod period;
	private ArrayList<PhotoBookOption.People> people;
	private ArrayList<PhotoBookOption.Tag> tags;
	private int babyFlag;
	private ArrayList<PhotoListModel.Photo> photos = new ArrayList<>();
	/**
	 * Assigned in onViewCreated and toggled by selectionListener, so adapter callbacks rely on the
	 * view already existing.
	 */
	private Button decisionButton;

	/**
	 * Both the count and the button state come from rescanning the whole photos list on every
	 * change, so no separate counter has to be kept in step.
	 */
	private final PhotoSelectionAdapter.SelectionListener selectionListener = new PhotoSelectionAdapter.SelectionListener() {
		@Override
		public void onSelectionChanged() {
			// 30 is passed as the total on every report, the same number of inner pages the order
			// screen fills.
			listener8.onPhotoCountChanged(30, countSelected(photos));
			decisionButton.setEnabled(hasSelected(photos));
		}

		@Override
		public void onPhotoClick(int position) {
			listener8.onItemChanged(PhotoBookPhotoSelectionFragment.this, position);
		}
	};

	public static PhotoBookPhotoSelectionFragment newInstance(boolean fromDetail, PhotoBookPeriod period,
															  ArrayList<PhotoBookOption.People> people,
															  ArrayList<PhotoBookOption.Tag> tags, int babyFlag,
															  ArrayList<PhotoListModel.Photo> photos) {
		PhotoBookPhotoSelectionFragment fragment = new PhotoBookPhotoSelectionFragment();

		Bundle arguments = new Bundle();
		arguments.putBoolean("arg_from_photo_book_detail", fromDetail);
		arguments.putParcelable("arg_photo_book_period", period);
		arguments.putParcelableArrayList("arg_people_list", people);
		arguments.putParcelableArrayList("arg_tag_list", tags);
		arguments.putInt("arg_baby_flag", babyFlag);
		arguments.putParcelableArrayList("arg_photo_list", photos);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof PhotoBookPhotoSelectionListener)) {
			throw new ClassCastException(context + " must implement OnPhotoBookPhotoSelectionListener");
		}
		listener8 = (PhotoBookPhotoSelectionListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);

		fromDetail = getArguments().getBoolean("arg_from_photo_book_detail");
		period = getArguments().getParcelable("arg_photo_book_period");
		people = getArguments().getParcelableArrayList("arg_people_list");
		tags = getArguments().getParcelableArrayList("arg_tag_list");
		babyFlag = getArguments().getInt("arg_baby_flag");
		List<PhotoListModel.Photo> photos = getArguments().getParcelableArrayList("arg_photo_list");
		for (PhotoListModel.Photo photo : photos) {
			// Each photo is stored as photo.copy(), and the adapter works on these entries.
			this.photos.add(photo.copy());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo_book_photo_selection, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs on every view creation and removes entries from the field itself, so a dropped
		// photo is also missing from getPhotos and getSelectedPhotos.
		removeExcluded(photos);

		PhotoSelectionAdapter adapter = new PhotoSelectionAdapter(photos);
		adapter.setListener(selectionListener);

		sendAction(getString(R.string.title_photo_selection));
		// Both ends of period go through a(f) with this pattern and fill the format_from_a_to_b
		// string.
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/M/d");
		TextView periodView = (TextView) view.findViewById(R.id.txt_period);
		periodView.setText(String.format(getString(R.string.format_from_a_to_b), period.getStartDate().format(f), period.getEndDate().format(f)));

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new PhotoBookPhotoSelectionLayoutManager(getContext(), adapter));
		recyclerView.setAdapter(adapter);

		decisionButton = (Button) view.findViewById(R.id.btn_decision);
		// The button state and the count are set from the list before any tap, so the host shows
		// them without waiting for a change.
		decisionButton.setEnabled(hasSelected(photos));
		decisionButton.setOnClickListener(v -> listener8.onDecision(PhotoBookPhotoSelectionFragment.this));

		listener8.onPhotoCountChanged(30, countSelected(photos));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listener8.onViewDestroyed(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_photo_selection, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.change_condition:
				listener8.onChangeCondition(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Matches are collected first and removed afterwards, because removing inside the for-each
	 * would throw ConcurrentModificationException. removeAll drops every element equal to a
	 * collected one.
	 */
	private void removeExcluded(List<PhotoListModel.Photo> photos) {
		List<PhotoListModel.Photo> toRemove = new ArrayList<>();
		for (PhotoListModel.Photo photo : photos) {
			if (photo.isLocalPathMissing()) {
				toRemove.add(photo);
			}
		}
		photos.removeAll(toRemove);
	}

	/**
	 * Returns true at the first photo with isDummy set; an empty list gives false, which disables
	 * the decision button.
	 */
	private static boolean hasSelected(List<PhotoListModel.Photo> photos) {
		for (PhotoListModel.Photo photo : photos) {
			if (photo.isDummy) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts photos with isDummy set. Example: 40 photos with 12 flagged reports 12 against 30.
	 */
	private int countSelected(List<PhotoListModel.Photo> photos) {
		int count = 0;
		for (PhotoListModel.Photo photo : photos) {
			if (photo.isDummy) {
				++count;
			}
		}
		return count;
	}


	public void setPeriod(PhotoBookPeriod period) {
		this.period = period;
	}

	public void setPeople(ArrayList<PhotoBookOption.People> people) {
		this.people = people;
	}

	public void setTags(ArrayList<PhotoBookOption.Tag> tags) {
		this.tags = tags;
	}

	public void setBabyFlag(int babyFlag) {
		this.babyFlag = babyFlag;
	}

	public PhotoBookPeriod getPeriod() {
		return period;
	}

	public ArrayList<PhotoBookOption.People> getPeople() {
		return people;
	}

	public ArrayList<PhotoBookOption.Tag> getTags() {
		return tags;
	}

	public int getBabyFlag() {
		return babyFlag;
	}

	public ArrayList<PhotoListModel.Photo> getPhotos() {
		// Returns the live list that the adapter also uses.
		return photos;
	}

	/**
	 * Replaces the list with copies of the given photos; the next onViewCreated builds its adapter
	 * from this new list.
	 */
	public void setPhotos(ArrayList<PhotoListModel.Photo> photos) {
		this.photos = new ArrayList<>();
		for (PhotoListModel.Photo photo : photos) {
			this.photos.add(photo.copy());
		}
	}

	/**
	 * Returns a new list holding the same photo objects that have isDummy set, in list order; it
	 * is empty when none are flagged.
	 */
	public ArrayList<PhotoListModel.Photo> getSelectedPhotos() {
		ArrayList<PhotoListModel.Photo> dummies = new ArrayList<>();
		for (PhotoListModel.Photo photo : photos) {
			if (photo.isDummy) {
				dummies.add(photo);
			}
		}
		return dummies;
	}

	public boolean isFromDetail() {
		return fromDetail;
	}
}
