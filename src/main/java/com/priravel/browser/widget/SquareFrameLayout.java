/*
 * Keeps the frame square by measuring its height with the same spec as its width.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice means an exact width of 300 px yields a 300x300 frame,
        // whatever the height spec says.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
