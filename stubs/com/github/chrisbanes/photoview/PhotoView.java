// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, served only by JitPack): an ImageView zoomed and panned through the help chat's TouchHandler, with taps from a GestureDetector.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvolor.helpchatter.GestureListener;
import com.alvolor.helpchatter.TouchHandler;

public class PhotoView extends ImageView implements GestureListener {
    private final Matrix matrix = new Matrix();
    private final TouchHandler touchHandler;
    private final GestureDetector tapDetector;
    private float minimumScale = 1f;
    private float maximumScale = 3f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        touchHandler = new TouchHandler(context, this);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public void setMinimumScale(float scale) {
        minimumScale = scale;
    }

    public void setMaximumScale(float scale) {
        maximumScale = scale;
    }

    /**
     * Midpoint of minimum and maximum here; PhotoView keeps a separately settable medium scale.
     */
    public float getMediumScale() {
        return (minimumScale + maximumScale) / 2;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Scales around (focusX, focusY), kept between the minimum and maximum scale. */
    public void setScale(float scale, float focusX, float focusY, boolean animate) {
        // The animate flag is ignored and the scale jumps at once; PhotoView animates when it is
        // true.
        float target = Math.max(minimumScale, Math.min(maximumScale, scale));
        float factor = target / getScale();
        matrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(matrix);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        tapDetector.setOnDoubleTapListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return touchHandler.onTouchEvent(event);
    }

    @Override
    public void onDrag(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * Flings are ignored here; PhotoView keeps the image moving after one.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY, float dx, float dy) {
        setScale(getScale() * scaleFactor, focusX, focusY, false);
        onDrag(dx, dy);
    }
}
