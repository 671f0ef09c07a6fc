/*
 * Base of the request objects. execute collects the subclass's query items into a map and issues a
 * GET on baseUrl plus getPath through KaHttpRequestLoopJ. On reply it either reports an error or
 * parses the body with the synchronous getResultFromData and passes the result on. resultHandler
 * is read when the reply arrives, so it must be set by then. execute never calls the listener form
 * of getResultFromData.
 */
package com.alvolor.sharedlibs.service;

import androidx.annotation.NonNull;

import com.alvolor.sharedlibs.CompletionListener;
import com.alvolor.sharedlibs.core.Error;
import com.alvolor.sharedlibs.oldNetworking.KaHttpRequestLoopJ;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A platform server request: GET baseUrl + getPath() with getQueryItems() as the query; the reply
 * is parsed by getResultFromData and handed to resultHandler.
 */
public abstract class Service<T> {

    /** Base URL of the platform server, ending with "/". */
    public static String baseUrl = "https://api.platform.example/";

    /**
     * If this is still null when the reply arrives, the reply is ignored.
     */
    public ServiceQueryResultHandler resultHandler;

    @NonNull
    protected abstract String getPath();

    @NonNull
    protected abstract ArrayList<QueryItem> getQueryItems();

    @NonNull
    protected abstract QueryResult<T> getResultFromData(@NonNull byte[] data) throws Throwable;

    protected abstract void getResultFromData(@NonNull byte[] data, @NonNull CompletionListener<QueryResult<T>> listener) throws Throwable;

    public void execute() {
        HashMap<String, String> params = new HashMap<String, String>();
        // For items with the same name the later one wins: "a"="1" then "a"="2" sends a=2.
        for (QueryItem item : getQueryItems()) {
            params.put(item.name, item.value);
        }

        // false selects the plain shared client from KaHttpRequestLoopJ.
        KaHttpRequestLoopJ.get(baseUrl + getPath(), false, params, new KaHttpRequestLoopJ.KaHttpRequestByteResponseHandler() {
            @Override
            public void onHttpRequestComplete(boolean success, int statusCode, byte[] body, Object tag) {
                if (resultHandler == null) {
                    return;
                }
                // An HTTP failure and a missing body are both reported as an Error carrying the
                // status code and the request path.
                if (!success || body == null) {
                    resultHandler.onError(new Error(statusCode, "Request failed: " + getPath()));
                    return;
                }
                QueryResult<T> result;
                try {
                    result = getResultFromData(body);
                } catch (Throwable t) {
                    resultHandler.onError(t);
                    return;
                }
                resultHandler.onComplete(result);
            }
        });
    }
}
