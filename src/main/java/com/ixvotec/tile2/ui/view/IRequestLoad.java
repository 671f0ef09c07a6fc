/*
 * Callback with one method, load, which takes no arguments and returns nothing.
 */
package com.ixvotec.tile2.ui.view;

public interface IRequestLoad {
    public void load();
}
