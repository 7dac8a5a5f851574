package com.raltaria.view.animation;

import android.os.Build;
import android.view.View;

/**
 * Proxy for the View properties that ViewPropertyCompat reads and sets.
 */
public final class ViewPropertyAnimatorCompat {

    /**
     * True only before API 11, where View has no property methods of its own. The app's minimum SDK is
     * above that, so ViewPropertyCompat takes its direct path.
     */
    public static final boolean USE_ANIMATOR = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view);
    }

    private final View view;

    private ViewPropertyAnimatorCompat(View view) {
        this.view = view;
    }

    public float getAlpha() {
        return view.getAlpha();
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    public void setScaleX(float scaleX) {
        view.setScaleX(scaleX);
    }

    public void setScaleY(float scaleY) {
        view.setScaleY(scaleY);
    }

    public void setTranslationX(float translationX) {
        view.setTranslationX(translationX);
    }

    public float getTranslationY() {
        return view.getTranslationY();
    }

    public void setTranslationY(float translationY) {
        view.setTranslationY(translationY);
    }

    public float getX() {
        return view.getX();
    }

    public float getY() {
        return view.getY();
    }

    public void setY(float y) {
        view.setY(y);
    }
}
