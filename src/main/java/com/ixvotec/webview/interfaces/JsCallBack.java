/*
 * Declares two hooks that each receive a JSON string.
 */
package com.ixvotec.webview.interfaces;

public interface JsCallBack {
    void callBackHtml5(String json);
    void shareCallBack(String json);
}
