/*
 * Declares the calls a host activity implements so the JavaScript bridge can hand it callback ids
 * and ask it to show or close the web view.
 */
package com.ixvotec.webview.callback;

public interface JsActivityCallBack {
    void callback(String callbackid, String data);
    void pressBackCallback(String callbackid);
    void unlockCallback(String callbackid);
    void getUnlockStateCallback(String callbackid);
    void loginCallBack(String callbackid);
    void shareCallBack(String callbackid);
    void showWebView();
    void closeWebView(int error);
}
