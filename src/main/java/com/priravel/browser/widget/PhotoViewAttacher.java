/*
 * Draws the ImageView's photo through drawMatrix, the product of baseMatrix, which fits the
 * drawable centred into the padded view, and suppMatrix, which holds the user's zoom and pan.
 * Every change goes through applyMatrix, which first shifts suppMatrix so the photo stays centred
 * or edge to edge, then sets the combined matrix on the view. onTouch feeds each event to a
 * GestureDetector for taps and double taps, and to a TouchDetector that calls back onPan, onFling
 * and onScale2. Zoom stays between 1 and 3 times the fitted size, and update resets it.
 */
package com.priravel.browser.widget;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Adds pinch zoom, pan, fling, double-tap zoom and a photo tap callback to an ImageView. The
 * image is fitted into the view by a base matrix; the gestures change a second matrix on top of it.
 */
public class PhotoViewAttacher implements View.OnTouchListener, TouchDetector.TouchListener,
        View.OnLayoutChangeListener {

    /**
     * Called when the user taps on the displayed photo. x and y are the tap position relative to
     * the photo's width and height, from 0 to 1.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Zoom levels are relative to the fitted size; a double tap steps through 2, 3 and back to 1.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array for reading suppMatrix in getScale.
     */
    private final float[] values = new float[9];
    private final TouchDetector touchDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    /**
     * The running fling, kept so that a new touch can stop it.
     */
    private FlingRunnable flingRunnable;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // The view applies setImageMatrix only in MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        touchDetector = TouchDetector.create(imageView.getContext(), this);
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return onTap(e.getX(), e.getY());
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float scale = getScale();
                        // Example: at scale 1 the target is 2, at 2.5 it is 3 (factor 1.2), and at
                        // 3 it is 1 (factor 1/3).
                        float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                        // Scaling around the tap point keeps that point under the finger;
                        // applyMatrix then recentres or clamps the photo.
                        suppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                        applyMatrix();
                        return true;
                    }
                });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * Reports a tap inside the displayed photo to the listener; taps outside it are ignored.
     */
    boolean onTap(float x, float y) {
        RectF rect = getDisplayRect();
        if (photoTapListener == null || rect == null || !rect.contains(x, y)) {
            return false;
        }
        // Example: a display rect with left 100 and width 400, tapped at x 300, reports x 0.5.
        photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(),
                (y - rect.top) / rect.height());
        return true;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Only equal-factor scales and translations are posted to suppMatrix, so its x scale is
        // the zoom relative to the fitted size.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the current drawable into the view again and drops any zoom. Called when the drawable
     * or the view size changes.
     */
    public void update() {
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // Without a drawable size, or before layout, baseMatrix stays identity and the drawable is
        // drawn at its own size until a later update.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // drawMatrix is used as scratch here. applyMatrix sets it again after checkBounds, so the
        // matrix given to the view is the final one.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the photo inside the view: centred on an axis where it is smaller than the view,
     * otherwise with no gap at either edge.
     */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // Uses the full view size, not the padded size that update fits into.
        float dx = boundsDelta(rect.left, rect.right, imageView.getWidth());
        float dy = boundsDelta(rect.top, rect.bottom, imageView.getHeight());
        suppMatrix.postTranslate(dx, dy);
    }

    private static float boundsDelta(float start, float end, int size) {
        if (end - start <= size) {
            // Fits: start 0, end 300, size 500 gives 100, which centres the photo. Too wide: start
            // 50 gives -50, and start -400, end 400 gives 100, closing the gap at the right edge.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void applyMatrix() {
        checkBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        // A new touch stops a running fling so the finger takes over at once.
        if (event.getAction() == MotionEvent.ACTION_DOWN && flingRunnable != null) {
            flingRunnable.cancel();
            flingRunnable = null;
        }
        // Both detectors get every event: taps and double taps from one, drags, flings and pinches
        // from the other.
        gestureDetector.onTouchEvent(event);
        touchDetector.onTouchEvent(event);
        // Unzoomed, the pager next to this view takes horizontal drags.
        if (v.getParent() != null) {
            // The flag is set again on every event, so once the zoom is back to 1 the parent may
            // intercept again.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || touchDetector.isInProgress());
        }
        // Every event is consumed while a drawable is shown, so the detectors see the whole
        // gesture.
        return true;
    }

    @Override
    public void onPan(float deltaX, float deltaY) {
        // During a pinch the movement is left to the scale focus, so pan deltas are dropped.
        if (touchDetector.isInProgress()) {
            return;
        }
        suppMatrix.postTranslate(deltaX, deltaY);
        applyMatrix();
    }

    @Override
    public void onFling(float x, float y, float xVel, float yVel) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // Velocities are cast to int for the scroller, and the first step is posted on the next
        // animation frame.
        flingRunnable = new FlingRunnable(rect, (int) xVel, (int) yVel);
        ViewPostHelper.postOnAnimation(imageView, flingRunnable);
    }

    @Override
    public void onScale2(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Example: at scale 2.8 a factor of 1.2 is cut to 3/2.8, about 1.07, reaching 3 exactly.
        // At 3 a growing factor is ignored, and at 1 a shrinking one is.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, scaleFactor));
            suppMatrix.postScale(factor, factor, focusX, focusY);
            applyMatrix();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A move without a size change keeps the current zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    /**
     * Scrolls the zoomed photo after a fling. The detector passes negated velocities, so the
     * scroller runs over the offset of the view inside the photo.
     */
    private class FlingRunnable implements Runnable {
        private final ScrollerCompat scroller = ScrollerCompat.create(imageView.getContext());
        private int currentX;
        private int currentY;

        FlingRunnable(RectF rect, int velocityX, int velocityY) {
            // startX is how far the view has scrolled into the photo: a photo whose left edge is
            // at -200 gives 200.
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            // maxX is how much wider the photo is than the view, or 0 when it fits, so the
            // scroller cannot pass either edge.
            int maxX = Math.max(0, Math.round(rect.width() - imageView.getWidth()));
            int maxY = Math.max(0, Math.round(rect.height() - imageView.getHeight()));
            currentX = startX;
            currentY = startY;
            // When the start is already the far corner on both axes, no fling is started.
            if (startX != maxX || startY != maxY) {
                scroller.fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY, 0, 0);
            }
        }

        void cancel() {
            // The next run then finds the scroller finished and stops reposting.
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // The photo moves against the scroll: currentX 100 and newX 130 shift it 30 pixels
                // to the left.
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                applyMatrix();
                currentX = newX;
                currentY = newY;
                // Reposted every frame until the scroller reports that it has finished.
                ViewPostHelper.postOnAnimation(imageView, this);
            }
        }
    }
}
