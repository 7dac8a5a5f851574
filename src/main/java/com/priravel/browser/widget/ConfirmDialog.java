/*
 * Wraps an AlertDialog whose window content is replaced by a custom layout with a title, subtitle,
 * icon and yes and no buttons. The constructor shows the dialog at once and only then sets the
 * content view and looks up the child views, because AlertDialog installs its own layout when
 * first shown and would overwrite content set earlier. Every setter then writes straight into
 * those views. The dialog starts out non-cancelable and ignores touches outside it; setCancelable
 * can later change only the first of these.
 */
package com.priravel.browser.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.R;

public class ConfirmDialog {

    Context context;
    /**
     * Created and shown in the constructor, so the dialog is on screen before any setter runs.
     */
    AlertDialog dialog;

    TextView titleView;
    TextView subTitleView;
    Button positiveButton;
    Button negativeButton;
    ImageView iconView;

    public ConfirmDialog(Context ctx) {
        context = ctx;
        dialog = new AlertDialog.Builder(ctx).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Must come before setContentView and the findViewById calls; otherwise the views looked
        // up below would belong to a layout that AlertDialog replaces on show.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog);
        titleView = (TextView) window.findViewById(R.id.title);
        subTitleView = (TextView) window.findViewById(R.id.sub_title);
        negativeButton = (Button) window.findViewById(R.id.dialog_no);
        positiveButton = (Button) window.findViewById(R.id.dialog_yes);
        iconView = (ImageView) window.findViewById(R.id.icon);
    }

    public void setTitle(int titleText){
        titleView.setText(titleText);

    }

    public void setSubTitle(int subtitleText){
        subTitleView.setText(subtitleText);
    }

    public void setSubTitle(String subtitleText){
        subTitleView.setText(subtitleText);
    }

    /**
     * The dialog is already visible after construction; this call is needed only to bring it back
     * after dismiss.
     */
    public void show(){
        dialog.show();

    }

    public void hidePositiveButton(){
        positiveButton.setVisibility(View.GONE);
    }

    /**
     * Replaces any earlier listener. These are plain Buttons rather than dialog buttons, so a
     * click does not close the dialog; the listener must call dismiss itself.
     */
    public void setPositiveButton(int textResId, View.OnClickListener l){
        positiveButton.setText(textResId);
        positiveButton.setOnClickListener(l);
    }

    public void setNegativeButton(int textResId, View.OnClickListener l){
        negativeButton.setText(textResId);
        negativeButton.setOnClickListener(l);
    }

    public void dismiss(){
        dialog.dismiss();
    }

    /**
     * v takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setIconVisibility(int v){
        iconView.setVisibility(v);
    }

    public void setTitleVisibility(int v){
        titleView.setVisibility(v);
    }

    /**
     * Affects only the back key; the earlier setCanceledOnTouchOutside(false) still stops outside
     * touches from closing it.
     */
    public void setCancelable(boolean cancelable){
        dialog.setCancelable(cancelable);
    }


}
