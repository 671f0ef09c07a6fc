package com.alvolor.sharedlibs.core;

import androidx.annotation.NonNull;

import com.alvolor.sharedlibs.CompletionListener;

import org.json.JSONObject;

/**
 * Base of the parsers that turn a server reply into a value.
 */
public abstract class ServerResponseParser<T> {

    protected final byte[] data;

    public ServerResponseParser(@NonNull byte[] data) {
        this.data = data;
    }

    @NonNull
    public abstract T getResponse() throws Throwable;

    public abstract void getResponse(@NonNull CompletionListener<JSONObject> listener) throws Throwable;
}
