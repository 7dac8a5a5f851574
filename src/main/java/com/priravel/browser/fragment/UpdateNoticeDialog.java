/*
 * Shows a non-cancelable, untitled update notice whose two buttons report update or exit to the
 * hosting activity through OnUpdateNoticeListener. Neither click dismisses the dialog, so closing
 * it is left to the activity.
 */
package com.priravel.browser.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priravel.browser.R;

public class UpdateNoticeDialog extends DialogFragment {
    public interface OnUpdateNoticeListener {
        void onClickDoUpdate();

        void onClickExit();
    }

    public static UpdateNoticeDialog newInstance() {
        UpdateNoticeDialog fragment = new UpdateNoticeDialog();
        // An empty bundle is set; the dialog takes no parameters.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public UpdateNoticeDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close it, so one of the buttons has to be used.
        setCancelable(false);
        // setStyle has to be called before the dialog is created, which is why it sits in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainAppBaseDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update_notice, container, false);

        ((Button) view.findViewById(R.id.btn_do_update)).setOnClickListener((v) -> {
            FragmentActivity activity = getActivity();
            // The activity is checked at click time, not at attach time, so a host without the
            // listener fails only when a button is pressed.
            if (activity instanceof OnUpdateNoticeListener) {
                ((OnUpdateNoticeListener) activity).onClickDoUpdate();
            } else {
                throw new IllegalStateException("not implement listener.");
            }
        });
        ((Button) view.findViewById(R.id.btn_exit)).setOnClickListener((v) -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnUpdateNoticeListener) {
                ((OnUpdateNoticeListener) activity).onClickExit();
            } else {
                throw new IllegalStateException("not implement listener.");
            }
        });

        return view;
    }
}
