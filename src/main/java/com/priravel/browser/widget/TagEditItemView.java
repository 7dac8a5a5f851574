/*
 * Acts as a text label that can be checked as a tag, switching between a normal and a selected
 * drawable and between black and white text.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.priravel.browser.R;

public class TagEditItemView extends TextView implements Checkable {

    /**
     * Starts unchecked, matching the background each constructor applies.
     */
    private boolean checked;

    public TagEditItemView(Context context) {
        super(context);
        // Only the background is set here, so the text color comes from the attributes until
        // setChecked is first called.
        updateBackground();
    }

    public TagEditItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public TagEditItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateBackground();
    }

    public TagEditItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        updateBackground();
    }

    private void updateBackground() {
        setBackgroundResource(R.drawable.tag_item);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The selected drawable is paired with white text, and the normal drawable with black
        // text.
        if (this.checked) {
            setBackgroundResource(R.drawable.tag_item_select);
            setTextColor(Color.WHITE);
        } else {
            setBackgroundResource(R.drawable.tag_item);
            setTextColor(Color.BLACK);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the background and text color follow the flipped state.
        checked = !checked;
        setChecked(checked);
    }
}
