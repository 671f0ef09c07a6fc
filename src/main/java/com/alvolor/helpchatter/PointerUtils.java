package com.alvolor.helpchatter;

import android.view.MotionEvent;

public class PointerUtils {
    /** Index of the pointer that went up or down in a masked pointer action. */
    public static int getActionIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
