// Stand-in for the material view pager's MaterialViewPager: tabs under a collapsing header. A view
// holding the header image and a support ViewPager over it; the pages' lists begin with a see-through
// placeholder (layout material_view_pager_placeholder), and as a registered list scrolls the header
// moves up with it, until expand() (also called a()) brings it back.
package com.github.florent37.materialviewpager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.florent37.materialviewpager.header.b_2;

public class MaterialViewPager extends FrameLayout {

    /** Header height in dp; the lists' placeholders are 10 dp taller. */
    static final float HEADER_HEIGHT_DP = 200;

    final a_2 settings = new a_2(HEADER_HEIGHT_DP);
    private final ImageView headerImage;
    private final ViewPager viewPager;
    private final int headerHeight;
    private ObjectAnimator expanding;

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = Math.round(e_2.a(HEADER_HEIGHT_DP, context));
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(headerImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        viewPager = new ViewPager(context);
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MaterialViewPagerHelper.register(this);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /** Shows the whole header again. */
    public void expand() {
        if (expanding != null) {
            expanding.cancel();
        }
        expanding = ObjectAnimator.ofFloat(headerImage, View.TRANSLATION_Y, 0f).setDuration(200);
        expanding.start();
    }

    public void a() {
        expand();
    }

    public void a(Bitmap bitmap, int fadeMs) {
        b_2.a(headerImage, bitmap, fadeMs);
    }

    public void a(int drawableRes, int fadeMs) {
        headerImage.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
        headerImage.animate().cancel();
        headerImage.setAlpha(0f);
        headerImage.animate().alpha(1f).setDuration(fadeMs).start();
    }

    /** A registered list moved its content up by dy px: the header follows, up to its height. */
    void onListScrolled(int dy) {
        if (expanding != null) {
            expanding.cancel();
            expanding = null;
        }
        float y = headerImage.getTranslationY() - dy;
        headerImage.setTranslationY(Math.max(-headerHeight, Math.min(0, y)));
    }
}
