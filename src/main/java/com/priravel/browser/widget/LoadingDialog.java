/*
 * Keeps one shared, non-cancelable loading dialog in a static field: show reuses one that is
 * already visible, and dismiss hides it and drops the reference so the next show builds a new one.
 */
package com.priravel.browser.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;

import com.priravel.browser.R;

public class LoadingDialog {
    public static AlertDialog dialog;

    public static void show(Context context) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(context).create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final Window window = dialog.getWindow();
        // Set after show, because AlertDialog installs its own content while it is shown and would
        // replace a view set earlier.
        window.setContentView(R.layout.loading);
    }

    public static boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public static void dismissIfShowing() {
        if (dialog != null && dialog.isShowing()) {
            dismiss();
        }
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
