package com.alvolor.helpchatter;

/**
 * Result of a request: ok flag and the response text. Same shape as ServerApiHelper.ResponseCallback.
 */
public interface ResultCallback extends ServerApiHelper.ResponseCallback {
}
