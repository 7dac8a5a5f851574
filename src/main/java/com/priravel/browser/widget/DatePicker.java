/*
 * Date picker that keeps a scrolling parent from taking over its touch gestures. It never
 * intercepts events from its own children.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DatePicker extends android.widget.DatePicker{

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * <p>タッチ開始時に親ビューがタッチイベントを横取りしないようにする</p>
     * @param event ev
     * @return 常に false
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // At ACTION_DOWN it asks the parent chain not to intercept the rest of this gesture. The
        // framework clears that request when the gesture ends, so it is set again on each new
        // touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }
}
