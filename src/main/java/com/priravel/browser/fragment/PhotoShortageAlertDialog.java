/*
 * Shows a non-cancelable alert built from the shortage title and message strings. Only OK reaches
 * the host, through onConfirm; Cancel just closes the dialog.
 */
package com.priravel.browser.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.priravel.browser.R;

public class PhotoShortageAlertDialog extends AppCompatDialogFragment {
	public interface PhotoShortageAlertListener {
		void onConfirm(PhotoShortageAlertDialog dialog);
	}

	private PhotoShortageAlertListener listener;

	public static PhotoShortageAlertDialog newInstance() {
		PhotoShortageAlertDialog dialog = new PhotoShortageAlertDialog();
		Bundle arguments = new Bundle();
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener, or attaching fails with ClassCastException.
		if (!(context instanceof PhotoShortageAlertListener)) {
			throw new ClassCastException(context + " must implement OnPhotoBookShortageAlertListener");
		}
		listener = (PhotoShortageAlertListener) context;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The back key and outside taps do not close it, so the user must pick one of the two
		// buttons.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_shortage_photo)
				.setMessage(R.string.message_shortage_photo)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					// onConfirm runs before dismiss, while the listener is still set.
					listener.onConfirm(PhotoShortageAlertDialog.this);
					dismiss();
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss())
				.create();
	}
}
