/*
 * Keeps a bottom panel either hidden, with only its top titleHeight pixels on screen, or displayed
 * at translation zero, and animates between the two. displayPanel and hidePanel flip
 * panelDisplayed and pass a target translation and dim alpha to slideTo. slideTo's single
 * ValueAnimator moves the panel and the sibling DimmingFrameLayout found on attach. onLayout puts
 * the panel back at its resting translation after size changes, so the hidden offset follows the
 * current height.
 */
package com.priravel.browser.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.raltaria.view.ViewPropertyCompat;

/**
 * Panel at the bottom of the screen. Hidden, only its top (titleHeight) shows; displayed, it slides
 * up over the whole height and dims a DimmingFrameLayout standing next to it in the same parent.
 */
public class SlideBottomPanel extends FrameLayout {

    public interface OnDisplayPanelListener {
        void onDisplayPanel();
    }

    private static final int DIM_ALPHA = 128;
    private static final int DURATION = 250;

    private final int titleHeight;
    private boolean panelDisplayed;
    private OnDisplayPanelListener displayPanelListener;
    private DimmingFrameLayout dimmingLayout;
    private ValueAnimator animator;

    public SlideBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 56 dp converted to pixels and rounded to the nearest pixel; at density 2.0 that is 112 +
        // 0.5, which truncates to 112.
        titleHeight = (int) (56 * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnDisplayPanelListener(OnDisplayPanelListener listener) {
        displayPanelListener = listener;
    }

    public boolean isPanelDisplayed() {
        return panelDisplayed;
    }

    public void displayPanel() {
        if (panelDisplayed) {
            return;
        }
        panelDisplayed = true;
        // The listener fires right after the animation starts, not when it ends.
        slideTo(0, DIM_ALPHA);
        if (displayPanelListener != null) {
            displayPanelListener.onDisplayPanel();
        }
    }

    public void hidePanel() {
        if (!panelDisplayed) {
            return;
        }
        panelDisplayed = false;
        slideTo(hiddenOffset(), 0);
    }

    private int hiddenOffset() {
        // Translation that leaves only the title strip visible: an 800 px panel with a 112 px
        // title moves down 688 px. The clamp keeps a panel that is not yet laid out (height 0), or
        // is shorter than the title, from getting a negative offset.
        return Math.max(0, getHeight() - titleHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Snapping is skipped while an animation runs, because it would jump over the slide in
        // progress.
        if (changed && (animator == null || !animator.isRunning())) {
            ViewPropertyCompat.setTranslationY(this, panelDisplayed ? 0 : hiddenOffset());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first DimmingFrameLayout among the parent's children is used; with none, the
        // panel slides without dimming.
        dimmingLayout = findDimmingLayout();
        if (dimmingLayout != null) {
            dimmingLayout.setSlideBottomPanel(this);
        }
    }

    private DimmingFrameLayout findDimmingLayout() {
        if (!(getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof DimmingFrameLayout) {
                return (DimmingFrameLayout) child;
            }
        }
        return null;
    }

    /**
     * Moves the panel to the given translation and the dimming to the given alpha together.
     */
    private void slideTo(final float toY, final int toAlpha) {
        // Cancelling first keeps a single animator writing translation and alpha. Reading the
        // start values afterwards lets a reversal mid-slide continue from the panel's current
        // position.
        if (animator != null) {
            animator.cancel();
        }
        final float fromY = ViewPropertyCompat.getTranslationY(this);
        final int fromAlpha = dimmingLayout != null ? dimmingLayout.getCurrentAlpha() : 0;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                // Linear mix of start and target by the animated fraction: from 688 to 0 at
                // fraction 0.5 gives 344, and alpha from 0 to 128 gives 64.
                ViewPropertyCompat.setTranslationY(SlideBottomPanel.this, fromY + (toY - fromY) * f);
                if (dimmingLayout != null) {
                    dimmingLayout.setOverlayAlpha((int) (fromAlpha + (toAlpha - fromAlpha) * f));
                }
            }
        });
        animator.start();
    }
}
