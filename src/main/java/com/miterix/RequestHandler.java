/*
 * Holds a request payload and a batch flag fixed at construction, plus a ResponseListener that
 * stays null until setListener is called.
 */
package com.miterix;

import com.miterix.interfaces.ResponseListener;

public class RequestHandler {

    private String data;
    private ResponseListener listener;
    private boolean batch;

    public RequestHandler(String data, boolean batch) {
        this.data = data;
        this.batch = batch;
    }

    public String getData() {
        return data;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }
}
