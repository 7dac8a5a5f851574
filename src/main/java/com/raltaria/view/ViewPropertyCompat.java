/*
 * Static helpers that read or set alpha, scale, translation and position values of a View. Each
 * method checks ViewPropertyAnimatorCompat.USE_ANIMATOR and either calls the same-named method on
 * the object returned by ViewPropertyAnimatorCompat.animate(view) or falls back to
 * LegacyViewProperties, which calls the View's own getter or setter with the same argument. The
 * flag is the only state involved; getters exist only for alpha, translationY, x and y.
 */
package com.raltaria.view;

import android.view.View;

import com.raltaria.view.animation.ViewPropertyAnimatorCompat;

/**
 * Declared final, so it cannot be subclassed.
 */
public final class ViewPropertyCompat {

    public static float getAlpha(final View view) {
        // The flag is read on each call rather than cached here.
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            return ViewPropertyAnimatorCompat.animate(view).getAlpha();
        else
            return LegacyViewProperties.getAlpha(view);
    }

    /**
     * The value n is passed through unchanged on either path; no range is checked here.
     */
    public static void setAlpha(final View view, final float n) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            ViewPropertyAnimatorCompat.animate(view).setAlpha(n);
        else
            LegacyViewProperties.setAlpha(view, n);
    }

    public static void setScaleX(final View view, final float n) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            ViewPropertyAnimatorCompat.animate(view).setScaleX(n);
        else
            LegacyViewProperties.setScaleX(view, n);
    }

    /**
     * Scale is set per axis; scaling both ways takes this call and setScaleX.
     */
    public static void setScaleY(final View view, final float n) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            ViewPropertyAnimatorCompat.animate(view).setScaleY(n);
        else
            LegacyViewProperties.setScaleY(view, n);
    }

    public static void setTranslationX(final View view, final float n) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            ViewPropertyAnimatorCompat.animate(view).setTranslationX(n);
        else
            LegacyViewProperties.setTranslationX(view, n);
    }

    /**
     * Returns the View's translationY on the legacy path; on the animator path the result comes
     * from the animate(view) object.
     */
    public static float getTranslationY(final View view) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            return ViewPropertyAnimatorCompat.animate(view).getTranslationY();
        else
            return LegacyViewProperties.getTranslationY(view);
    }

    public static void setTranslationY(final View view, final float n) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            ViewPropertyAnimatorCompat.animate(view).setTranslationY(n);
        else
            LegacyViewProperties.setTranslationY(view, n);
    }

    public static float getX(final View view) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            return ViewPropertyAnimatorCompat.animate(view).getX();
        else
            return LegacyViewProperties.getX(view);
    }

    public static float getY(final View view) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            return ViewPropertyAnimatorCompat.animate(view).getY();
        else
            return LegacyViewProperties.getY(view);
    }

    /**
     * There is no matching setX in this class.
     */
    public static void setY(final View view, final float n) {
        if (ViewPropertyAnimatorCompat.USE_ANIMATOR)
            ViewPropertyAnimatorCompat.animate(view).setY(n);
        else
            LegacyViewProperties.setY(view, n);
    }

    /**
     * Calls View methods directly, so values change at once with no animation.
     */
    private static final class LegacyViewProperties {

        static float getAlpha(final View view) {
            return view.getAlpha();
        }

        static void setAlpha(final View view, final float n) {
            view.setAlpha(n);
        }

        static void setScaleX(final View view, final float n) {
            view.setScaleX(n);
        }

        static void setScaleY(final View view, final float n) {
            view.setScaleY(n);
        }

        static void setTranslationX(final View view, final float n) {
            view.setTranslationX(n);
        }

        static float getTranslationY(final View view) {
            return view.getTranslationY();
        }

        static void setTranslationY(final View view, final float n) {
            view.setTranslationY(n);
        }

        static float getX(final View view) {
            return view.getX();
        }

        static float getY(final View view) {
            return view.getY();
        }

        /**
         * Delegates to View.setY, which adjusts translationY so the view's visual top lands at n.
         */
        static void setY(final View view, final float n) {
            view.setY(n);
        }

    }

}
