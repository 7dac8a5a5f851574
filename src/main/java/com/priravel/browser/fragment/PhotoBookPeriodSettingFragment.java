/*
 * Lets the user pick a photo book period in two steps on one DatePicker. The first button tap
 * records the start date, and the second records the end date and reports the period to the host.
 * onCreate builds a fresh PhotoBookPeriod from the argument, and updateDatePicker shows whichever
 * date selectingStart points at.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.browser.R;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

import org.threeten.bp.LocalDate;

public class PhotoBookPeriodSettingFragment extends BaseActionFragment {
	public interface PhotoBookPeriodSettingListener {
		void onPeriodSet(PhotoBookPeriodSettingFragment fragment, PhotoBookPeriod period);
	}

	private PhotoBookPeriodSettingListener listener6;
	private TextView messageView;
	DatePicker datePicker;
	private Button confirmButton;
	private PhotoBookPeriod period;

	/**
	 * True while the start date is being selected, false for the end date.
	 */
	private boolean selectingStart = true;

	public static PhotoBookPeriodSettingFragment newInstance(PhotoBookPeriod period) {
		PhotoBookPeriodSettingFragment fragment = new PhotoBookPeriodSettingFragment();

		Bundle arguments = new Bundle();
		arguments.putParcelable("arg_photo_book_period", period);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof PhotoBookPeriodSettingListener)) {
			throw new ClassCastException(context + " must implement OnPhotoBookPeriodSettingListener");
		}
		listener6 = (PhotoBookPeriodSettingListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PhotoBookPeriod argPeriod = getArguments().getParcelable("arg_photo_book_period");
		// Edits go into a new PhotoBookPeriod built from the argument's start and end, so
		// setStartDate and setEndDate never act on the instance held in the arguments.
		period = new PhotoBookPeriod(argPeriod.getStartDate(), argPeriod.getEndDate());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo_book_period_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		sendAction(getString(R.string.title_period_setting));

		messageView = (TextView) view.findViewById(R.id.txt_message);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		confirmButton = (Button) view.findViewById(R.id.btn);

		updateDatePicker();

		// The first tap records the start date, switches the message and button label, and reloads
		// the picker with the end date. DatePicker months start at 0, hence the +1.
		confirmButton.setOnClickListener(v -> {
			if (selectingStart) {
				selectingStart = false;
				messageView.setText(R.string.message_photo_book_period_selection_to);
				confirmButton.setText(R.string.button_decision);
				LocalDate date = LocalDate.of(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
				period.setStartDate(date);
				updateDatePicker();
			} else {
				LocalDate date = LocalDate.of(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
				period.setEndDate(date);
				// When this check on the two dates is true, the toast shows and the fragment stays
				// in the end-date step. The rejected end date is already stored in period, and the
				// next tap overwrites it.
				if (period.getStartDate().isAfter(period.getEndDate())) {
					Toast.makeText(getContext(), R.string.message_photo_book_period_setting_toast, Toast.LENGTH_SHORT).show();
					return;
				}
				listener6.onPeriodSet(this, period);
			}
		});
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener6 = null;
	}

	private void updateDatePicker() {
		if (selectingStart) {
			LocalDate date = period.getStartDate();
			// The -1 undoes the +1 applied when reading the picker. With a null listener, picker
			// changes raise no callback, so values are read only when the button is tapped.
			datePicker.init(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), null);
		} else {
			LocalDate date = period.getEndDate();
			datePicker.init(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), null);
		}
	}
}
