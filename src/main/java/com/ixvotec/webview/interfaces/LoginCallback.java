/*
 * Declares a single hook that receives a login response string.
 */
package com.ixvotec.webview.interfaces;

public interface LoginCallback {
    void loginCallBack(String response);
}
