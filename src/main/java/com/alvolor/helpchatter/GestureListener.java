package com.alvolor.helpchatter;

/**
 * Drag, fling and scale callbacks from TouchHandler.
 */
public interface GestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY, float dx, float dy);
}
