/*
 * Hides the choice between Scroller and OverScroller behind one abstract API. create picks the
 * plain Scroller below API 9 and OverScroller from API 9 on. Both subclasses forward each call to
 * the scroller they wrap, and differ only in how fling treats overscroll.
 */
package com.priravel.browser.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

/**
 *  Scrollerのラッパークラスです
 */
public abstract class ScrollerCompat {


    /**
     * ScrollerCompat インスタンスを生成します
     */
    public static ScrollerCompat create(Context context) {
        // The runtime SDK level decides, so OverScrollerCompat is built only where the
        // OverScroller class exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new LegacyScrollerCompat(context);
        } else {
            return new OverScrollerCompat(context);
        }
    }

    /**
     * Returns true while the animation is still running and updates the current positions; callers
     * poll it each frame before reading getCurrX and getCurrY.
     */
    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX,
            int velocityY, int minX, int maxX, int minY, int maxY,
            int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();


    /**
     * Android 2.3 (API9) 未満用の実装クラス
     */
    private static class LegacyScrollerCompat extends ScrollerCompat {

        private Scroller scroller;

        public LegacyScrollerCompat(Context context) {
            this.scroller = new Scroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return this.scroller.computeScrollOffset();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY,
                int minX, int maxX, int minY, int maxY, int overX, int overY) {
            // Scroller.fling takes no overscroll range, so overX and overY are ignored on this
            // path.
            this.scroller.fling(startX, startY, velocityX, velocityY,
                    minX, maxX, minY, maxY);
        }

        @Override
        public void forceFinished(boolean finished) {
            this.scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return this.scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return this.scroller.getCurrY();
        }
    }

    /**
     * Android 2.3 (API9) 以上用の実装クラス
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class OverScrollerCompat extends ScrollerCompat {

        private OverScroller scroller;

        public OverScrollerCompat(Context context) {
            this.scroller = new OverScroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return this.scroller.computeScrollOffset();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY,
                int minX, int maxX, int minY, int maxY, int overX, int overY) {
            // OverScroller receives the overscroll distances, so the position may pass the bounds
            // by up to overX and overY before settling back.
            this.scroller.fling(startX, startY, velocityX, velocityY,
                    minX, maxX, minY, maxY, overX, overY);
        }

        @Override
        public void forceFinished(boolean finished) {
            this.scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return this.scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return this.scroller.getCurrY();
        }

    }
}
