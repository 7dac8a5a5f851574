/*
 * Asks the user to confirm deleting something identified by a server id, and reports the answer to
 * a target fragment by calling its onActivityResult directly. newInstance stores the id in the
 * arguments and records the target fragment and request code. onCreateDialog reads the id back and
 * builds a dialog that cannot be cancelled, so one of its two buttons is the only way to close it.
 * OK returns RESULT_OK with an Intent carrying the id; Cancel returns RESULT_CANCELED with no
 * data.
 */
package com.priravel.browser.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.priravel.browser.R;

public class PhotoBookDeleteDialog extends AppCompatDialogFragment {
    private static final String ARG_SERVER_ID = "arg_server_id";
    /**
     * Public so the target fragment can read the id from the result Intent.
     */
    public static final String EXTRA_SERVER_ID = "extra_server_id";

    private long serverId;

    public PhotoBookDeleteDialog() {
    }

    /**
     * The id travels in the arguments, so it is still there if the dialog is re-created.
     */
    public static PhotoBookDeleteDialog newInstance(Fragment fragment, int requestCode, long serverId) {
        PhotoBookDeleteDialog dialog = new PhotoBookDeleteDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_SERVER_ID, serverId);
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Bundle.getLong returns 0 when the key is missing.
        serverId = args.getLong(ARG_SERVER_ID);

        // With cancelling off, back presses and outside touches do not close the dialog, so the
        // target always gets one of the two results.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_photo_book_delete_confirm)
                .setMessage(R.string.message_photo_book_delete_confirm)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Fragment fragment = getTargetFragment();
                    // If no target fragment is set, nothing is reported, but the dialog still
                    // closes.
                    if (fragment != null) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_SERVER_ID, serverId);
                        fragment.onActivityResult(getTargetRequestCode(),
                                AppCompatActivity.RESULT_OK,
                                data);
                    }
                    dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    Fragment fragment = getTargetFragment();
                    if (fragment != null) {
                        // A cancel passes null data, so the receiver must not read the id on this
                        // path.
                        fragment.onActivityResult(getTargetRequestCode(),
                                AppCompatActivity.RESULT_CANCELED,
                                null);
                    }
                    dismiss();
                })
                .create();
    }
}
