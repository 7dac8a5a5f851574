/*
 * Lets the user pick a travel start and end date and hands them back as a PhotoBookPeriod. Tapping
 * either date text opens a DatePickerFragment under the child fragment manager, tagged with the
 * end it edits, and onDatePicked uses that tag to decide which date to update and redisplay. The
 * confirm button checks the order of the two dates before calling the host activity's listener.
 * Both dates are kept in the instance state, so a recreated fragment shows the same picks.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.browser.R;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

import org.threeten.bp.format.DateTimeFormatter;

public class PhotoBookTravelPeriodSettingFragment extends BaseActionFragment implements
        DatePickerFragment.OnDatePickerDialogListener {

    /**
     * No zero padding: single-digit months and days print as one digit, with slashes between year,
     * month and day.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("y/M/d");

    private OnPhotoBookTravelPeriodSettingListener listener;

    /**
     * Both dates are non-null after onCreate, whether they come from the defaults or from saved
     * state; onViewCreated formats them without checking.
     */
    private org.threeten.bp.LocalDate startDate;
    private org.threeten.bp.LocalDate endDate;

    private TextView startDateView;
    private TextView endDateView;

    /**
     * The arguments bundle is set but left empty; nothing is passed in.
     */
    public static PhotoBookTravelPeriodSettingFragment newInstance() {
        PhotoBookTravelPeriodSettingFragment fragment = new PhotoBookTravelPeriodSettingFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public PhotoBookTravelPeriodSettingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoBookTravelPeriodSettingListener) {
            listener = (OnPhotoBookTravelPeriodSettingListener) context;
        } else {
            throw new ClassCastException(context +
                    " must implement OnPhotoBookTravelPeriodSettingListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the range runs from one month before today to today;
        // LocalDate.minusMonths moves to the last valid day when the earlier month is shorter.
        if (savedInstanceState == null) {
            startDate = org.threeten.bp.LocalDate.now().minusMonths(1L);
            endDate = org.threeten.bp.LocalDate.now();
        } else {
            // The keys and the LocalDate casts must match what onSaveInstanceState writes.
            startDate = (org.threeten.bp.LocalDate) savedInstanceState.getSerializable("start");
            endDate = (org.threeten.bp.LocalDate) savedInstanceState.getSerializable("end");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_travel_period_setting, container,
                false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendAction(getString(R.string.title_travel_period_setting));

        startDateView = (TextView) view.findViewById(R.id.txt_from_when);
        endDateView = (TextView) view.findViewById(R.id.txt_to_when);
        Button setDateButton = (Button) view.findViewById(R.id.btn_create_album);

        startDateView.setText(startDate.format(DATE_FORMATTER));
        startDateView.setOnClickListener(v -> {
            DatePickerFragment fragment = DatePickerFragment
                    .newInstance(startDate.getYear(),
                            startDate.getMonthValue() - 1, startDate.getDayOfMonth());
            // This tag string is what onDatePicked compares to send the result to startDate, so
            // the two must match exactly.
            fragment.show(getChildFragmentManager(), "TAG_DATE_PICKER_DIALOG_FROM");
        });

        endDateView.setText(endDate.format(DATE_FORMATTER));
        endDateView.setOnClickListener(v -> {
            DatePickerFragment fragment = DatePickerFragment
                    .newInstance(endDate.getYear(),
                            endDate.getMonthValue() - 1, endDate.getDayOfMonth());
            fragment.show(getChildFragmentManager(), "TAG_DATE_PICKER_DIALOG_TO");
        });

        setDateButton.setOnClickListener(v -> {
            // When startDate.isAfter(endDate) holds, only a toast is shown and the listener is not
            // called.
            if (startDate.isAfter(endDate)) {
                Toast.makeText(getContext(), R.string.message_photo_book_period_setting_toast,
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                listener.onPeriodSet(this, new PhotoBookPeriod(startDate, endDate));
            }
        });
    }

    /**
     * The month arrives zero-based, so month index 11 becomes month 12 in LocalDate.of. A dialog
     * with any other tag changes nothing.
     */
    @Override
    public void onDatePicked(DatePickerFragment dialog, int year, int monthOfYear,
            int dayOfMonth) {
        String tag = dialog.getTag();
        if ("TAG_DATE_PICKER_DIALOG_FROM".equals(tag)) {
            startDate = org.threeten.bp.LocalDate.of(year, monthOfYear + 1, dayOfMonth);
            startDateView.setText(startDate.format(DATE_FORMATTER));
        } else if ("TAG_DATE_PICKER_DIALOG_TO".equals(tag)) {
            endDate = org.threeten.bp.LocalDate.of(year, monthOfYear + 1, dayOfMonth);
            endDateView.setText(endDate.format(DATE_FORMATTER));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // LocalDate is stored as a Serializable and cast back in onCreate under the same keys.
        outState.putSerializable("start", startDate);
        outState.putSerializable("end", endDate);
    }

    public interface OnPhotoBookTravelPeriodSettingListener {

        void onPeriodSet(PhotoBookTravelPeriodSettingFragment fragment,
                         PhotoBookPeriod period);

    }

}
