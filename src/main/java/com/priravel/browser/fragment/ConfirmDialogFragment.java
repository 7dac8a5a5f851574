/*
 * Builds a title-less confirmation AlertDialog from string resource ids kept in the fragment
 * arguments, and reports each button press or cancellation to the hosting activity. The nested
 * Builder collects the ids and the cancelable flag, puts the ids into an argument Bundle and sets
 * cancelability on the new fragment. onAttach requires the activity to implement Listener and
 * holds it until onDetach. Button clicks pass the AlertDialog button constant as which, while a
 * cancel passes null.
 */
package com.priravel.browser.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ConfirmDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
    private static final String ARG_POSITIVE_BUTTON_TEXT_ID = "ARG_POSITIVE_BUTTON_TEXT_ID";
    private static final String ARG_NEGATIVE_BUTTON_TEXT_ID = "ARG_NEGATIVE_BUTTON_TEXT_ID";

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private Listener listener;

    /**
     * Any id left unset stays 0, and onCreateDialog then leaves that part out of the dialog.
     */
    public static class Builder {
        private int messageId;
        private int positiveTextId;
        private int negativeTextId;
        /**
         * Dialogs can be cancelled unless the caller turns this off.
         */
        private boolean cancelable = true;

        public Builder setMessageId(@StringRes int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setPositiveTextId(@StringRes int positiveTextId) {
            this.positiveTextId = positiveTextId;
            return this;
        }

        public Builder setNegativeTextId(@StringRes int negativeTextId) {
            this.negativeTextId = negativeTextId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The ids go into the arguments Bundle rather than fields, so onCreateDialog reads them
         * back even when the fragment is re-created from saved state.
         */
        public ConfirmDialogFragment build() {
            ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE_ID, messageId);
            args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, positiveTextId);
            args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, negativeTextId);
            dialogFragment.setArguments(args);
            dialogFragment.setCancelable(cancelable);
            return dialogFragment;
        }
    }

    public ConfirmDialogFragment() {
        // Theme 0 lets DialogFragment pick its default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time surfaces a host that does not implement Listener before any
        // button can be clicked.
        if (!(activity instanceof Listener)) {
            throw new ClassCastException(activity + " must implement Listener");
        }
        this.listener = (Listener) activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key, which the checks below treat as absent.
        int messageId = args.getInt(ARG_MESSAGE_ID);
        int positiveTextId = args.getInt(ARG_POSITIVE_BUTTON_TEXT_ID);
        int negativeTextId = args.getInt(ARG_NEGATIVE_BUTTON_TEXT_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Resource ids are positive, so an id above 0 means the Builder was given a value; for
        // example, a message id of 0 produces a dialog with buttons only.
        if (messageId > 0) {
            builder.setMessage(messageId);
        }
        if (positiveTextId > 0) {
            // which is the AlertDialog button constant (DialogInterface.BUTTON_POSITIVE here),
            // boxed to Integer for the listener.
            builder.setPositiveButton(positiveTextId, (dialog, which) -> listener.onButtonClicked(this, which));
        }
        if (negativeTextId > 0) {
            builder.setNegativeButton(negativeTextId, (dialog, which) -> listener.onButtonClicked(this, which));
        }

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A null which lets the listener tell a cancel (back press or outside touch) apart from
        // either button.
        listener.onButtonClicked(this, null);
    }

    /**
     * Implemented by the hosting activity; which is null on cancel and otherwise the clicked
     * button's constant.
     */
    public interface Listener {
        void onButtonClicked(ConfirmDialogFragment dialogFragment, Integer which);
    }
}
