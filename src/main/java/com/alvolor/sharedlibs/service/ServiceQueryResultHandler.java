package com.alvolor.sharedlibs.service;

/**
 * Receives the outcome of Service.execute().
 */
public interface ServiceQueryResultHandler {
    void onComplete(QueryResult result);

    void onError(Throwable throwable);
}
