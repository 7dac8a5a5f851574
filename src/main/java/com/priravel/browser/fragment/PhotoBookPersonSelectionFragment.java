/*
 * Shows people as a multi-choice grid, lets the user toggle them, and reports the running count to
 * the host. onCreate copies each person from the arguments into people. The grid's adapter is
 * built over that same list, so a tap flips checked on the very object that countSelected and
 * getPeople see. For albumType 1 the button demands at least one checked person; other types skip
 * that check. fromCondition picks the button label and which callback a valid tap raises.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoBookOption;
import com.priravel.browser.widget.FamilyImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoBookPersonSelectionFragment extends BaseActionFragment {
	private PhotoBookPersonSelectionListener listener7;
	private boolean fromCondition;
	/**
	 * The adapter and getPeople share this list, so the host reads the user's choices from it.
	 */
	private ArrayList<PhotoBookOption.People> people = new ArrayList<>();
	private int babyFlag;
	private int albumType;

	public interface PhotoBookPersonSelectionListener {
		void onSelectionConfirmed(PhotoBookPersonSelectionFragment fragment);

		void onSelectionChanged(PhotoBookPersonSelectionFragment fragment, int numberOfSelection);

		void onNextStep(PhotoBookPersonSelectionFragment fragment);

		void onViewDestroyed(PhotoBookPersonSelectionFragment fragment);
	}

	public static PhotoBookPersonSelectionFragment newInstance(boolean fromCondition, int albumType, ArrayList<PhotoBookOption.People> people, int babyFlag) {
		PhotoBookPersonSelectionFragment fragment = new PhotoBookPersonSelectionFragment();

		Bundle arguments = new Bundle();
		arguments.putBoolean("arg_from_condition_setting", fromCondition);
		arguments.putInt("arg_album_type", albumType);
		arguments.putParcelableArrayList("arg_people_list", people);
		arguments.putInt("arg_baby_flag", babyFlag);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof PhotoBookPersonSelectionListener)) {
			throw new ClassCastException(context + " must implement OnPhotoBookPersonSelectionListener");
		}
		listener7 = (PhotoBookPersonSelectionListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fromCondition = getArguments().getBoolean("arg_from_condition_setting");
		albumType = getArguments().getInt("arg_album_type");
		for (PhotoBookOption.People person : getArguments().<PhotoBookOption.People>getParcelableArrayList("arg_people_list")) {
			// Each entry is stored as person.copy(), and that copy is what the grid toggles.
			people.add(person.copy());
		}
		babyFlag = getArguments().getInt("arg_baby_flag");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo_book_person_selection, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		sendAction(getString(R.string.title_person_selection));

		TextView messageView = (TextView) view.findViewById(R.id.txt_person_selection_message);
		// albumType 1 shows the plain selection message; any other value shows the from-condition
		// message.
		messageView.setText(albumType == 1 ? R.string.message_photo_book_person_selection : R.string.message_photo_book_person_selection_from_condition);

		GridView peopleGrid = (GridView) view.findViewById(R.id.grid_people);
		// The checked look of each cell comes from the person's checked field, which the click
		// handler flips and getView applies.
		peopleGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		peopleGrid.setOnItemClickListener((parent, view1, position, id) -> {
			PersonSelectionAdapter adapter = (PersonSelectionAdapter) parent.getAdapter();
			PhotoBookOption.People person = adapter.getItem(position);
			if (person != null) {
				person.checked = !person.checked;
			}
			// notifyDataSetChanged makes getView reapply setChecked; then the host gets the new
			// count.
			adapter.notifyDataSetChanged();
			listener7.onSelectionChanged(this, countSelected());
		});

		Button nextButton = (Button) view.findViewById(R.id.btn_next);
		nextButton.setText(fromCondition ? R.string.button_setting : R.string.button_next);
		nextButton.setOnClickListener(v -> {
			if (albumType == 1) {
				boolean hasSelected = false;
				// Scans the adapter's items and stops at the first checked person. Example: with
				// none checked, a toast is shown and no callback is raised.
				for (int i = 0; i < peopleGrid.getAdapter().getCount(); i++) {
					PhotoBookOption.People person = (PhotoBookOption.People) peopleGrid.getItemAtPosition(i);
					if (person.checked) {
						hasSelected = true;
						break;
					}
				}
				if (hasSelected) {
					// Coming from the condition setting leads to onNextStep; otherwise the choice
					// is confirmed through onSelectionConfirmed.
					if (fromCondition) {
						listener7.onNextStep(this);
					} else {
						listener7.onSelectionConfirmed(this);
					}
				} else {
					Toast.makeText(getContext(), R.string.message_photo_book_person_selection_not_selected, Toast.LENGTH_SHORT).show();
				}
			} else {
				// For album types other than 1 the flow goes on even when nobody is checked.
				listener7.onNextStep(this);
			}
		});

		// The adapter is set after the handlers. The following call gives the host the starting
		// count, for example 2 when two people arrived already checked.
		peopleGrid.setAdapter(new PersonSelectionAdapter(getActivity(), people));
		listener7.onSelectionChanged(this, countSelected());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The host is told each time the view goes away, while the fragment and its people list
		// may still exist.
		listener7.onViewDestroyed(this);
	}

	private int countSelected() {
		int count = 0;
		for (PhotoBookOption.People person : people) {
			if (person.checked) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<PhotoBookOption.People> getPeople() {
		// Returns the live list, not a copy, so changes made by the caller appear in the grid at
		// its next redraw.
		return people;
	}

	public int getBabyFlag() {
		return babyFlag;
	}

	private class PersonSelectionAdapter extends ArrayAdapter<PhotoBookOption.People> {
		private final LayoutInflater inflater;

		PersonSelectionAdapter(@NonNull Context context, @NonNull List<PhotoBookOption.People> people) {
			super(context, R.layout.person_selection_item, people);
			inflater = LayoutInflater.from(context);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// Rows are reused when convertView is given. Image and checked state are set again on
			// every call so a recycled row shows the current person.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.person_selection_item, parent, false);
			}
			PhotoBookOption.People person = getItem(position);
			FamilyImageView imageContainer = (FamilyImageView) convertView.findViewById(R.id.familyIcon);
			if (person != null) {
				// The bitmap is decoded from the person's file on every getView call, with no
				// caching.
				imageContainer.setImageBitmap(BitmapFactory.decodeFile(person.file.getAbsolutePath()));
				imageContainer.setChecked(person.checked);
			}
			return convertView;
		}
	}
}
