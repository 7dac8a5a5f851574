/*
 * Shows a date picker dialog preset to the year, month and day passed to newInstance, and reports
 * the date the user sets to the parent fragment. The parent is looked up in onAttach, must
 * implement OnDatePickerDialogListener, and is held until onDetach. onDateSet forwards the picked
 * values unchanged, so month uses DatePickerDialog's zero-based numbering both in and out.
 */
package com.priravel.browser.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.priravel.browser.R;

/**
 * 日付選択ダイアログ
 */
public class DatePickerFragment extends AppCompatDialogFragment implements
		DatePickerDialog.OnDateSetListener {
	/**
	 * リスナー
	 */
	public interface OnDatePickerDialogListener {
		/**
		 * 日付設定時の処理
		 *
		 * @param dialog
		 *            ダイアログ
		 * @param y
		 *            年
		 * @param m
		 *            月
		 * @param d
		 *            日
		 */
		public void onDatePicked(DatePickerFragment dialog, int y, int m, int d);
	}

	/**
	 * 年
	 */
	public static final String ARG_YEAR = "arg_year";

	/**
	 * 月
	 */
	public static final String ARG_MONTH = "arg_month";

	/**
	 * 日
	 */
	public static final String ARG_DAY = "arg_day_of_month";

	/**
	 * リスナー
	 */
	private OnDatePickerDialogListener mListener;

	/**
	 * ファクトリーメソッド
	 *
	 * @return ダイアログ
	 */
	public static DatePickerFragment newInstance(int y, int m, int d) {
		DatePickerFragment fragment = new DatePickerFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_YEAR, y);
		args.putInt(ARG_MONTH, m);
		args.putInt(ARG_DAY, d);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Kept public and empty so the framework can recreate the fragment; the date then comes back
	 * from the saved arguments.
	 */
	public DatePickerFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getParentFragment is null when the dialog is shown from an activity's fragment manager.
		// That also fails the instanceof test, so this throws.
		Fragment parent = getParentFragment();
		if (parent instanceof OnDatePickerDialogListener) {
			mListener = (OnDatePickerDialogListener) parent;
		} else {
			throw new ClassCastException(parent
					+ " must implement OnDatePickerDialogListener");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments exist only when the fragment is built through newInstance. With the bare
		// constructor, getArguments returns null and this line throws.
		int y = getArguments().getInt(ARG_YEAR);
		int m = getArguments().getInt(ARG_MONTH);
		int d = getArguments().getInt(ARG_DAY);

		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
				R.style.Theme_AppCompat_Light);

		return new DatePickerDialog(context, this, y, m, d);

	}

	@Override
	public void onDateSet(DatePicker view, int y, int m, int d) {
		mListener.onDatePicked(this, y, m, d);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
