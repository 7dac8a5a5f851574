/*
 * Draws a translucent black rectangle over everything this frame layout's children have drawn,
 * with its darkness set by setOverlayAlpha, and never intercepts touches, so children still
 * receive them.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DimmingFrameLayout extends FrameLayout {
    private int alpha = 0;
    private Paint paint = new Paint();
    private SlideBottomPanel panel;


    public DimmingFrameLayout(Context context) {
        this(context, null);
    }

    public DimmingFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DimmingFrameLayout(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children draw first, so the overlay drawn after them covers them.
        super.dispatchDraw(canvas);

        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
        // Color.argb takes 0 to 255; alpha 0 leaves the children unchanged and 255 paints solid
        // black.
        paint.setColor(Color.argb(alpha, 0, 0, 0));

        canvas.drawRect(0, 0, getMeasuredWidth(), getHeight(), paint);
    }

    public void setOverlayAlpha(int alpha) {
        this.alpha = alpha;
        // Forces dispatchDraw to run again so the new darkness appears.
        invalidate();
    }

    public int getCurrentAlpha() {
        return alpha;
    }

    public void setSlideBottomPanel(SlideBottomPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

}
