/*
 * Wraps loopj's AsyncHttpClient for GET and form POST requests. Each public method picks one of
 * two lazily created clients by the fixNoHttpResponseException flag and turns the map into
 * RequestParams. byteHandler then adapts the library callbacks into the caller's handler, passing
 * a success flag, status code, raw body and tag. The string variant adds a second adapter that
 * decodes the body as UTF-8. The clients are shared by all callers for the life of the process.
 */
package com.alvolor.sharedlibs.oldNetworking;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

/**
 * HTTP GET and form POST over loopj's AsyncHttpClient. The outcome is handed to the handler on the
 * calling thread's looper, together with the tag the caller passed.
 */
public class KaHttpRequestLoopJ {

    /**
     * success is true only when the library reports onSuccess; on failure the body is whatever the
     * library passed, possibly null.
     */
    public interface KaHttpRequestByteResponseHandler {
        void onHttpRequestComplete(boolean success, int statusCode, byte[] body, Object tag);
    }

    public interface KaHttpRequestStringResponseHandler {
        void onHttpRequestComplete(boolean success, int statusCode, String body, Object tag);
    }

    /**
     * The byte variants pass no tag, so their handler always receives a null tag.
     */
    public static void get(String url, boolean fixNoHttpResponseException, HashMap params, KaHttpRequestByteResponseHandler handler) {
        client(fixNoHttpResponseException).get(url, toParams(params), byteHandler(null, handler));
    }

    public static void post(String url, boolean fixNoHttpResponseException, HashMap<String, String> params, KaHttpRequestByteResponseHandler handler) {
        client(fixNoHttpResponseException).post(url, toParams(params), byteHandler(null, handler));
    }

    /**
     * The tag comes back unchanged in the callback; a null body stays null instead of being
     * decoded.
     */
    public static void post(String url, boolean fixNoHttpResponseException, HashMap params, final Object tag, final KaHttpRequestStringResponseHandler handler) {
        client(fixNoHttpResponseException).post(url, toParams(params), byteHandler(tag, new KaHttpRequestByteResponseHandler() {
            @Override
            public void onHttpRequestComplete(boolean success, int statusCode, byte[] body, Object requestTag) {
                String text = body == null ? null : new String(body, StandardCharsets.UTF_8);
                handler.onHttpRequestComplete(success, statusCode, text, requestTag);
            }
        }));
    }

    /**
     * Slot 0 holds the plain client and slot 1 the one built with fixNoHttpResponseException.
     */
    private static final AsyncHttpClient[] clients = new AsyncHttpClient[2];

    /**
     * Synchronized, so two threads asking at once cannot each create a client for the same slot.
     */
    private static synchronized AsyncHttpClient client(boolean fixNoHttpResponseException) {
        int index = fixNoHttpResponseException ? 1 : 0;
        if (clients[index] == null) {
            // 80 and 443 are the ports the client uses for http and https.
            clients[index] = new AsyncHttpClient(fixNoHttpResponseException, 80, 443);
        }
        return clients[index];
    }

    @SuppressWarnings("unchecked")
    private static RequestParams toParams(HashMap params) {
        // A null map is passed on as null params rather than as an empty RequestParams.
        return params == null ? null : new RequestParams(params);
    }

    private static AsyncHttpResponseHandler byteHandler(final Object tag, final KaHttpRequestByteResponseHandler handler) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // With a null handler the response is dropped; the failure branch does the same.
                if (handler != null) handler.onHttpRequestComplete(true, statusCode, responseBody, tag);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (handler != null) handler.onHttpRequestComplete(false, statusCode, responseBody, tag);
            }
        };
    }
}
