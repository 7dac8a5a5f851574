/*
 * Non-cancelable, untitled dialog that only inflates R.layout.dialog_progress with the app's base
 * dialog theme.
 */
package com.priravel.browser.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priravel.browser.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Set in the constructor so every instance, including one the framework recreates through it,
     * keeps these settings.
     */
    public ProgressDialogFragment() {
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, R.style.MainAppBaseDialogTheme);
    }

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment f = new ProgressDialogFragment();
        // An empty arguments bundle; the dialog reads no arguments.
        f.setArguments(new Bundle());
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress, container, false);
    }
}
