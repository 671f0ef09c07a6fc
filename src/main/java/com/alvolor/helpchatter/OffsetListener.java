/*
 * Callback that receives a two-dimensional offset as float x and y.
 */
package com.alvolor.helpchatter;

public interface OffsetListener {
    void onOffset(float x, float y);
}
