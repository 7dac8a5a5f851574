/*
 * Turns raw MotionEvents into pan, fling and pinch-scale callbacks on a TouchListener. create
 * picks one of three nested detectors by SDK level, and each one extends the previous.
 * PanTouchDetector follows one pointer, reports moves beyond the touch slop as pans, and reports a
 * fast release as a fling. MultiPointerTouchDetector keeps tracking a chosen pointer while other
 * fingers go down or up. ScaleTouchDetector also passes every event to a ScaleGestureDetector. The
 * detectors are private, so create is the only way to get one, and it is what sets the shared
 * listener.
 */
package com.priravel.browser.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects pan (dragging and flinging) or pinch-to-scale gestures.
 */
public abstract class TouchDetector {

    public interface TouchListener {

        /** Dragging or tracking finger across screen. Delta x,y movement is indicated. */
        void onPan(float deltaX, float deltaY);

        void onFling(float x, float y, float xVel, float yVel);

        /** Pinch-to-zoom gesture. Scale increases/decreases is indicated. */
        void onScale2(float scaleFactor, float focusX, float focusY);
    }

    /**
     * Package-private so the nested detectors and the scale listener can call it; only create
     * assigns it.
     */
    TouchListener listener;

    public static TouchDetector create(Context context, TouchListener listener) {
        TouchDetector detector;
        // Multi-pointer events arrived at SDK 5 and ScaleGestureDetector at SDK 8, so each level
        // uses the richest detector it supports.
        if (Build.VERSION.SDK_INT < 5) {
            detector = new PanTouchDetector(context);
        } else if (Build.VERSION.SDK_INT < 8) {
            detector = new MultiPointerTouchDetector(context);
        } else {
            detector = new ScaleTouchDetector(context);
        }
        detector.listener = listener;
        return detector;
    }

    /**
     * @return True if detection in progress. False, otherwise.
     */
    public abstract boolean isInProgress();

    /**
     * @param event Motion event from which gestures can be detected.
     * @return True if gesture detection in progress. False, otherwise.
     */
    public abstract boolean onTouchEvent(MotionEvent event);


    private static class PanTouchDetector extends TouchDetector {

        /**
         * Pixels per second, scaled for screen density and compared against the tracker's velocity
         * on release.
         */
        final float minFlingVelocity;
        final float touchSlop; // Default minimum distance (x, y) to travel before becomes a drag.
        private VelocityTracker velocityTracker;
        private boolean dragging;
        // Last (x, y) evaluated from touch/drag event
        float lastX;
        float lastY;


        public PanTouchDetector(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
        }

        @Override
        public boolean isInProgress() {
            // A plain pan never reports itself as in progress; only the scale subclass overrides
            // this.
            return false;
        }

        /**
         * @return Value utilized for previous x value when delta is computed.
         */
        float getPointerX(MotionEvent event) {
            return event.getX();
        }

        /**
         * @return Value utilized for previous y value when delta is computed.
         */
        float getPointerY(MotionEvent event) {
            return event.getY();
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {

            // Compared without masking, so pointer-down and pointer-up events of extra fingers
            // match no case here and are ignored.
            switch (event.getAction()) {
                // Down - Up = click
                case MotionEvent.ACTION_DOWN: {
                    // A fresh tracker is taken for each gesture and released on UP or CANCEL.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    lastX = getPointerX(event);
                    lastY = getPointerY(event);
                    dragging = false;
                    break;
                }
                // Down - Move - Up = drag and/or fling
                case MotionEvent.ACTION_MOVE: {
                    final float x = getPointerX(event);
                    final float y = getPointerY(event);
                    // Until dragging starts lastX and lastY stay at the down point, so the slop
                    // test measures total distance. Example with slop 8: a move 5 px right is
                    // ignored, while a move 10 px right starts the drag and reports onPan(10, 0).
                    final float xDelta = x - lastX;
                    final float yDelta = y - lastY;
                    // If not currently dragging, see if it can be considered a drag start.
                    // Ignore this touch event if not.
                    if (!dragging) {
                        dragging = Math.sqrt((xDelta * xDelta) + (yDelta * yDelta)) >= touchSlop;
                    }
                    // If dragging, continue
                    if (dragging) {
                        listener.onPan(xDelta, yDelta);
                        lastX = x;
                        lastY = y;
                        if (velocityTracker != null) {
                            // Moves made before the drag starts are never added, so the fling
                            // speed comes only from dragged motion.
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (dragging && velocityTracker != null) {
                        lastX = getPointerX(event);
                        lastY = getPointerY(event);
                        velocityTracker.addMovement(event);
                        // A unit of 1000 gives velocities in pixels per second, the same units as
                        // minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        float vx = velocityTracker.getXVelocity();
                        float vy = velocityTracker.getYVelocity();
                        if (Math.max(Math.abs(vx), Math.abs(vy)) >= minFlingVelocity) {
                            // Velocities are negated before being passed on; x and y are the
                            // release point.
                            listener.onFling(lastX, lastY, -vx, -vy);
                        }
                    }
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }
            // Always returns true, so the view keeps receiving the rest of the gesture.
            return true;
        }

    }


    @TargetApi(5)
    private static class MultiPointerTouchDetector extends PanTouchDetector {
        /**
         * The id stays the same across pointer changes, while the index is recomputed from it on
         * every event because indices shift as fingers lift.
         */
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private int activePointerIndex = 0;

        public MultiPointerTouchDetector(Context context) {
            super(context);
        }

        @Override
        float getPointerX(MotionEvent event) {
            // If getX throws for this index, for instance when findPointerIndex gave -1, the first
            // pointer is used instead.
            try {
                return event.getX(activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float getPointerY(MotionEvent event) {
            try {
                return event.getY(activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Masking removes the pointer index bits so ACTION_POINTER_UP can be matched.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                    final int pointerId = event.getPointerId(pointerIndex);

                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }

            // Recomputed after the switch so it matches this event, including a new active pointer
            // after POINTER_UP; after UP or CANCEL it looks up pointer id 0.
            activePointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

            // The parent then handles DOWN, MOVE, UP and CANCEL through getPointerX and
            // getPointerY with this index.
            return super.onTouchEvent(event);
        }

    }


    @TargetApi(8)
    private static class ScaleTouchDetector extends MultiPointerTouchDetector {

        private final ScaleGestureDetector scaleDetector;
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the ratio since the previous scale event, not since the pinch
                // began, so a listener multiplies the factors together.
                listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the detector go on to deliver onScale calls for this pinch.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        };

        public ScaleTouchDetector(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isInProgress() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the scale detector first and still reaches the pan logic, so a
            // two-finger pinch can also produce pans for the active pointer.
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }

    }

}
