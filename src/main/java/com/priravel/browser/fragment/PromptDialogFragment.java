/*
 * Shows a non-cancelable home-setting prompt whose message depends on the album type passed in the
 * arguments. The host activity must implement MyHomeSettingPromptListener, and each button reports
 * confirm or decline to it before dismissing.
 */
package com.priravel.browser.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.priravel.browser.R;

public class PromptDialogFragment extends AppCompatDialogFragment {

    private MyHomeSettingPromptListener listener;

    public interface MyHomeSettingPromptListener {

        void confirmSetting();

        void declineSetting();
    }

    /**
     * Stores albumType under "arg_kind". It is only checked when the dialog is built: 1 and 3 are
     * accepted, and anything else throws there.
     */
    public static PromptDialogFragment newInstance(int albumType) {
        PromptDialogFragment fragment = new PromptDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_kind", albumType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fails fast at attach if the host lacks the interface, so the button handlers can call the
     * listener directly.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyHomeSettingPromptListener) {
            listener = (MyHomeSettingPromptListener) context;
        } else {
            throw new ClassCastException(context + " must implement MyHomeSettingPromptListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int albumType = getArguments().getInt("arg_kind");
        String message;
        // 1: child album, 3: pet album
        switch (albumType) {
            case 1:
                message = getString(R.string.message_my_home_setting_prompt_child);
                break;
            case 3:
                message = getString(R.string.message_my_home_setting_prompt_pet);
                break;
            default:
                throw new IllegalArgumentException("invalid albumType. -> "
                        + albumType);
        }

        // Back and outside taps do nothing, so the listener always gets exactly one of the two
        // callbacks before the dialog closes.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_home_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_do_setting,
                        (dialog, button) -> {
                            listener.confirmSetting();
                            dismiss();
                        })
                .setNegativeButton(R.string.button_do_not_setting,
                        (dialog, button) -> {
                            listener.declineSetting();
                            dismiss();
                        }).create();
    }

}
