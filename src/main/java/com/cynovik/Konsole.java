/*
 * Thin layer over android.util.Log for the SDK. The debug helpers format request and reply dumps
 * at debug level under the tag "Konsole".
 */
package com.cynovik;

import android.util.Log;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;

/**
 * The SDK's log output, with dumps of requests and replies.
 */
public class Konsole {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void debugResponse(int statusCode, String body, Object what) {
        // Status 200, body "{}" and a null what give "response 200 {}"; a null body prints as
        // "null".
        Log.d("Konsole", "response " + statusCode + " " + body + (what == null ? "" : " " + what));
    }

    public static void debugResponse(int statusCode, byte[] body, Object what) {
        // The bytes are decoded as UTF-8 and sent through the string form, so both forms produce
        // the same output.
        debugResponse(statusCode, body == null ? null : new String(body, StandardCharsets.UTF_8), what);
    }

    public static void debugLink(String url, StringEntity entity) {
        // Only the entity's content length is logged, so the request body itself never reaches the
        // log.
        Log.d("Konsole", "request " + url + " (" + entity.getContentLength() + " bytes)");
    }
}
