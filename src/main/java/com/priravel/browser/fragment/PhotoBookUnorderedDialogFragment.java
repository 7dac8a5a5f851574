/*
 * Shows a dialog that cannot be cancelled, with save and do-not-save buttons, and reports the
 * choice to its parent fragment. Each button calls one listener method, so the parent learns
 * exactly one answer. The listener is looked up on the parent fragment, so the dialog has to be
 * shown from that fragment's child fragment manager.
 */
package com.priravel.browser.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.priravel.browser.R;

public class PhotoBookUnorderedDialogFragment extends AppCompatDialogFragment {

    private OnPhotoBookUnorderedDialogListener listener;

    public static PhotoBookUnorderedDialogFragment newInstance(){
        PhotoBookUnorderedDialogFragment fragment = new PhotoBookUnorderedDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoBookUnorderedDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 親のFragmentで実行されるため
        Fragment fragment = getParentFragment();
        // With no parent fragment, getParentFragment returns null, the instanceof test fails and
        // attaching throws, so showing this from an activity's own manager fails at once.
        if (fragment instanceof OnPhotoBookUnorderedDialogListener) {
            listener = (OnPhotoBookUnorderedDialogListener) fragment;
        } else {
            throw new ClassCastException(fragment + " must implement " +
                    "OnPhotoBookUnorderedDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through one
        // of the two buttons, and the parent always gets an answer.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_photo_book_unordered)
                .setMessage(R.string.message_photo_book_unordered)
                .setPositiveButton(R.string.button_save,
                        (dialog, which) -> listener.onSaveRequested())
                .setNegativeButton(R.string.button_do_not_save,
                        (dialog, which) -> listener.onDoNotSaveRequested())
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog holds no reference to the parent after detaching.
        listener = null;
    }

    public interface OnPhotoBookUnorderedDialogListener {

        void onSaveRequested();

        void onDoNotSaveRequested();

    }

}
