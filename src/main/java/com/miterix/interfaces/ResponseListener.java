package com.miterix.interfaces;

/**
 * Callbacks of one HTTP request made through EndPoints. onQueued comes first, before the request
 * is enqueued; a transport error reports code -1.
 */
public interface ResponseListener {
    void onSuccess(int statusCode, String body);

    void onFailure(int statusCode, String body, Throwable throwable);

    void onQueued();
}
