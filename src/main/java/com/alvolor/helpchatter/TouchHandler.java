/*
 * Turns raw touch events into drag, fling and pinch callbacks on a GestureListener. onTouchEvent
 * feeds each event to a ScaleGestureDetector for pinches, then to handleTouch, which follows one
 * active pointer: a move becomes a drag only after passing the touch slop, and lifting a dragging
 * finger fast enough reports a fling measured by a VelocityTracker kept for the gesture. The
 * active pointer's index is recomputed after every event and read by getEventX and getEventY.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class TouchHandler {
    /**
     * Both thresholds are screen-scaled pixels read once from ViewConfiguration: minimum fling
     * speed per second and the slop distance.
     */
    public final float minFlingVelocity;
    public final float touchSlop;
    public final ScaleGestureDetector scaleDetector;

    public GestureListener listener;
    public VelocityTracker velocityTracker;

    public float lastX;
    public float lastY;
    public boolean isDragging;

    /**
     * -1 means no pointer is active; activePointerIndex is that pointer's index in the current
     * event, refreshed at the end of handleTouch.
     */
    public int activePointerId = -1;
    public int activePointerIndex = 0;

    public boolean isDragging() {
        return isDragging;
    }

    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    public TouchHandler(Context context, GestureListener listener) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();

        this.listener = listener;

        // Reports the scale factor with the focus point and how far the focus moved since the
        // previous report; onScaleBegin resets the old focus so the first delta is measured from
        // where the pinch began.
        ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            private float oldFocusX = 0;
            private float oldFocusY = 0;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // Returning false leaves the stored focus untouched and lets the detector keep
                // accumulating until a usable factor arrives.
                if (Float.isNaN(scale) || Float.isInfinite(scale)) {
                    return false;
                }

                if (scale >= 0) {
                    TouchHandler.this.listener.onScale(scale, detector.getFocusX(), detector.getFocusY(),
                            detector.getFocusX() - oldFocusX, detector.getFocusY() - oldFocusY);
                    oldFocusX = detector.getFocusX();
                    oldFocusY = detector.getFocusY();
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                oldFocusX = detector.getFocusX();
                oldFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };
        scaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        try {
            // An IllegalArgumentException from either step drops the event but still reports it as
            // consumed.
            scaleDetector.onTouchEvent(event);
            return handleTouch(event);
        } catch (IllegalArgumentException iae) {
            return true;
        }
    }

    /*
     * returns true if we consumed the event
     */
    public final boolean handleTouch(MotionEvent event) {
        // Masking removes the pointer index bits so ACTION_POINTER_UP matches its case.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = event.getPointerId(0);

                // A fresh tracker per gesture; ACTION_UP and ACTION_CANCEL recycle it.
                velocityTracker = VelocityTracker.obtain();
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                lastX = getEventX(event);
                lastY = getEventY(event);

                isDragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = getEventX(event);
                final float y = getEventY(event);

                final float dx = x - lastX;
                final float dy = y - lastY;

                // Until the slop is passed, lastX and lastY stay at the down point, so distance is
                // measured from there: slop 8 with dx 6 and dy 6 gives about 8.49, starting the
                // drag, and the first onDrag carries the whole 6, 6.
                if (!isDragging) {
                    isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (isDragging) {
                    listener.onDrag(dx, dy);

                    lastX = x;
                    lastY = y;

                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = -1;

                if (isDragging && velocityTracker != null) {
                    lastX = getEventX(event);
                    lastY = getEventY(event);

                    // Compute velocity in pixels per second
                    velocityTracker.addMovement(event);
                    // 1000 gives pixels per second, the unit of minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);

                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();

                    // If the velocity is greater than minVelocity, perform a fling
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                        // Velocities are passed negated: a rightward swipe at 2000 px/s reports
                        // -2000.
                        listener.onFling(lastX, lastY, -vX, -vY);
                    }
                }

                // Recycle Velocity Tracker
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int actionIndex = PointerUtils.getActionIndex(event.getAction());
                final int pointerId = event.getPointerId(actionIndex);

                // If the active finger lifts, the pointer at index 1 takes over when index 0
                // lifted, otherwise index 0 does, and lastX and lastY restart at its position so
                // the next drag delta does not jump.
                if (pointerId == activePointerId) {
                    final int newActionIndex = actionIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newActionIndex);
                    lastX = event.getX(newActionIndex);
                    lastY = event.getY(newActionIndex);
                }
                break;
            }
        }

        // findPointerIndex takes a pointer id, here the active id or id 0 when none is active, and
        // gives -1 if that pointer is absent from the event.
        int pointerIndex = (activePointerId != -1) ? activePointerId : 0;
        activePointerIndex = event.findPointerIndex(pointerIndex);

        // Every path returns true, so the caller always sees the event as consumed.
        return true;
    }

    /**
     * If reading at the active index throws, the event's first pointer is used instead.
     */
    public final float getEventX(MotionEvent event) {
        try {
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    public final float getEventY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }
}
