/*
 * Builds a list row that combines a radio button with an album title and a period label, and acts
 * as one Checkable. Every constructor inflates the same child layout into the row, so the child
 * fields are set before any setter can run. The check state lives only in the radio button:
 * setChecked, isChecked and toggle pass straight through to it, which lets a list check or uncheck
 * the whole row.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priravel.browser.R;

public class PhotoBookTravelSelectionItemLayout extends LinearLayout implements Checkable {

    private RadioButton radioButton;
    private TextView albumTitleView;
    private TextView periodView;

    public PhotoBookTravelSelectionItemLayout(final Context context) {
        super(context);
        initViews(context);
    }

    public PhotoBookTravelSelectionItemLayout(final Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PhotoBookTravelSelectionItemLayout(final Context context, final @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public PhotoBookTravelSelectionItemLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Inflates with this row as the parent, so the three children attach directly to it; the
     * lookups require the inflated layout to hold those ids.
     */
    private void initViews(final Context context) {
        View.inflate(context, R.layout.item_photo_book_travel_selection_core, this);
        radioButton = (RadioButton) findViewById(R.id.radio);
        albumTitleView = (TextView) findViewById(R.id.txt_album_title);
        periodView = (TextView) findViewById(R.id.txt_period);
    }

    @Override
    public void setChecked(final boolean checked) {
        // The radio button is the only store of the checked state, so the row and the button never
        // disagree.
        radioButton.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return radioButton.isChecked();
    }

    @Override
    public void toggle() {
        radioButton.toggle();
    }

    public void setAlbumTitle(final CharSequence text) {
        albumTitleView.setText(text);
    }

    public void setPeriod(final CharSequence text) {
        periodView.setText(text);
    }
}
