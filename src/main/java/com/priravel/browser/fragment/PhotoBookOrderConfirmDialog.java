/*
 * Asks the user to confirm before going on to the order screen, with an OK and a Cancel button.
 * The host activity must implement OnPhotoBookOrderConfirmListener; onAttach binds it and onDetach
 * clears it.
 */
package com.priravel.browser.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.priravel.browser.R;

/**
 * 注文画面へ進む前の確認。OK だけがホストに届き、キャンセルは閉じるだけ。
 */
public class PhotoBookOrderConfirmDialog extends AppCompatDialogFragment {

    private OnPhotoBookOrderConfirmListener listener;

    public static PhotoBookOrderConfirmDialog newInstance() {
        PhotoBookOrderConfirmDialog dialog = new PhotoBookOrderConfirmDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnPhotoBookOrderConfirmListener)) {
            // A host without the listener fails at attach time instead of when OK is pressed.
            throw new ClassCastException(context + " must implement OnPhotoBookOrderConfirmListener");
        }
        listener = (OnPhotoBookOrderConfirmListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog, so it ends only through one of
        // its two buttons.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_photo_book_order_confirm)
                .setMessage(R.string.message_photo_book_order_confirm)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The host is told first and given this dialog, and only then is the dialog
                    // dismissed, so the host's callback runs while the dialog is still shown.
                    listener.onPhotoBookOrderConfirmed(PhotoBookOrderConfirmDialog.this);
                    dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnPhotoBookOrderConfirmListener {
        void onPhotoBookOrderConfirmed(PhotoBookOrderConfirmDialog dialog);
    }
}
