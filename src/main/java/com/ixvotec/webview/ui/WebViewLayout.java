/*
 * Hosts an H5 page in a WebView with a full-screen loading label stacked on top, and serves the
 * page's bridge requests. Through the JsActivityCallBack methods the page registers the names of
 * its own JS functions. The layout keeps those names in fields and later answers by building a
 * call to that function, which callback runs on the UI thread. The loading label stays until
 * showWebView hides it, and onReturnKeyPressed tells its caller whether the back key was used
 * here.
 */
package com.ixvotec.webview.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvotec.webview.callback.JsActivityCallBack;
import com.ixvotec.webview.interfaces.WebJsInterface;
import com.ixvotec.webview.ipc.data.WebConfigManager;

import org.json.JSONObject;

/**
 * The H5 page of {@link WebViewActivity}: a WebView with the JS bridge ({@link WebJsInterface},
 * named {@link #JS_INTERFACE_NAME}) under a loading view. Answers go back to the page by calling
 * the JS function whose name the page registered.
 */
public class WebViewLayout extends FrameLayout implements JsActivityCallBack {
    public static final String JS_INTERFACE_NAME = "android";

    private final Activity mActivity;
    private final WebView mWebView;
    private final TextView mLoadingView;
    /**
     * These are the names of page functions registered through the bridge. Each is null until the
     * page registers it, and callback ignores a null or empty name, so an answer sent before
     * registration is dropped.
     */
    private String mBackCallbackId;
    private String mLoginCallbackId;
    private String mShareCallbackId;
    private String mUnlockStateCallbackId;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewLayout(Activity activity, String url, int type) {
        super(activity);
        mActivity = activity;
        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // The bridge gets this layout as its JsActivityCallBack, which is how page calls reach the
        // register and answer methods below.
        mWebView.addJavascriptInterface(new WebJsInterface(activity, this), JS_INTERFACE_NAME);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mLoadingView = new TextView(activity);
        mLoadingView.setText(WebConfigManager.getInstanse(activity).getStringValue("sharepic_loading", "..."));
        mLoadingView.setTextColor(Color.WHITE);
        mLoadingView.setBackgroundColor(Color.BLACK);
        mLoadingView.setGravity(Gravity.CENTER);
        // It is added after the WebView, so the FrameLayout draws it over the page until it is
        // hidden.
        addView(mLoadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mWebView.loadUrl(url);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void hideLoadingView() {
        mLoadingView.setVisibility(View.GONE);
    }

    /** True when the page's back callback or the page history took the back key. */
    public boolean onReturnKeyPressed() {
        // A back handler registered by the page wins over the page history. Once it is set, every
        // back press goes to the page and is reported as used.
        if (mBackCallbackId != null) {
            callback(mBackCallbackId, null);
            return true;
        }
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public void clearWebView() {
        // The WebView is detached from the layout before it is stopped and destroyed.
        removeView(mWebView);
        mWebView.stopLoading();
        mWebView.destroy();
    }

    public void callbackLoginMethon(String data) {
        callback(mLoginCallbackId, data);
    }

    public void callbackShareMethon(String data) {
        callback(mShareCallbackId, data);
    }

    public void callbackGetUnLockStateMethon(String data) {
        callback(mUnlockStateCallbackId, data);
    }

    /** Calls the page's function named callbackid with data as its string argument. */
    @Override
    public void callback(String callbackid, String data) {
        if (callbackid == null || callbackid.isEmpty()) {
            return;
        }
        // JSONObject.quote turns data into a quoted, escaped JS string. For example, callbackid
        // onShare with data ok becomes onShare("ok"), and null data gives onShare().
        final String script = callbackid + "(" + (data == null ? "" : JSONObject.quote(data)) + ")";
        // Bridge calls arrive off the UI thread, and evaluateJavascript must run on it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void pressBackCallback(String callbackid) {
        mBackCallbackId = callbackid;
    }

    @Override
    public void unlockCallback(String callbackid) {
        // Answers at once with no argument instead of storing the name.
        callback(callbackid, null);
    }

    @Override
    public void getUnlockStateCallback(String callbackid) {
        mUnlockStateCallbackId = callbackid;
    }

    @Override
    public void loginCallBack(String callbackid) {
        mLoginCallbackId = callbackid;
    }

    @Override
    public void shareCallBack(String callbackid) {
        mShareCallbackId = callbackid;
    }

    @Override
    public void showWebView() {
        hideLoadingView();
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeWebView(int error) {
        // Finishes the activity whatever the error value.
        mActivity.finish();
    }
}
