package com.alvolor.helpchatter;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Asynchronous GET and POST on the LoopJ client. The result comes back to the callback with the
 * requester the caller passed, on the calling thread's looper, or on a pool thread when the
 * caller has none.
 */
public class HttpRequests {

    public interface TextResponseCallback {
        void onHttpRequestComplete(boolean success, int statusCode, String responseText, Object requester, Throwable error);
    }

    private static AsyncHttpClient client;

    public static void ensureInitialized() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
    }

    public static void setTimeout(int seconds) {
        ensureInitialized();
        client.setTimeout(seconds * 1000);
    }

    public static void setRetries(int retries, int seconds) {
        ensureInitialized();
        client.setMaxRetriesAndTimeout(retries, seconds * 1000);
    }

    /**
     * The flag's meaning is not known from the callers; every request is sent the same way.
     */
    public static void get(String url, boolean flag, HashMap<String, String> params, Object requester, TextResponseCallback callback) {
        ensureInitialized();
        client.get(url, params != null ? new RequestParams(params) : null, handler(requester, callback));
    }

    public static void post(String url, boolean flag, HashMap<String, String> params, Object requester, TextResponseCallback callback) {
        ensureInitialized();
        client.post(url, params != null ? new RequestParams(params) : null, handler(requester, callback));
    }

    private static AsyncHttpResponseHandler handler(Object requester, TextResponseCallback callback) {
        return new AsyncHttpResponseHandler(Looper.myLooper() == null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                callback.onHttpRequestComplete(true, statusCode, text(body), requester, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                callback.onHttpRequestComplete(false, statusCode, text(body), requester, error);
            }
        };
    }

    private static String text(byte[] body) {
        return body != null ? new String(body, StandardCharsets.UTF_8) : null;
    }
}
