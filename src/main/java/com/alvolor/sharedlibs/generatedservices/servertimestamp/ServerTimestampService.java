/*
 * Describes the server timestamp request to the base Service: the endpoint path, a single "format"
 * query item, and how the reply bytes become a result. Reply parsing is delegated to
 * ServerTimestampResponseParser, and the parsed value is wrapped in a ServerTimestamp inside a
 * QueryResult.
 */
package com.alvolor.sharedlibs.generatedservices.servertimestamp;

import androidx.annotation.NonNull;

import com.alvolor.sharedlibs.CompletionListener;
import com.alvolor.sharedlibs.service.QueryItem;
import com.alvolor.sharedlibs.service.QueryResult;
import com.alvolor.sharedlibs.service.Service;

import java.util.ArrayList;

public class ServerTimestampService extends Service<ServerTimestamp> {

    /**
     * This field is public and mutable, and getQueryItems reads it each time, so changing it
     * before a request changes the "format" value that is sent.
     */
    public ServerTimestampFormat format = ServerTimestampFormat.UNIX;

    @Override
    @NonNull
    protected String getPath() {
        return "alvolorPlatform/getServersideTimestamp.php";
    }

    @Override
    @NonNull
    protected ArrayList<QueryItem> getQueryItems() {
        ArrayList<QueryItem> queryItemList = new ArrayList<QueryItem>();
        queryItemList.add(new QueryItem("format", format.toString()));
        return queryItemList;
    }

    @Override
    @NonNull
    protected QueryResult<ServerTimestamp> getResultFromData(@NonNull byte[] data) throws Throwable {

        // Server error replies and malformed replies thrown by the parser propagate out of this
        // method, so no QueryResult is built in those cases.
        long resultTimeStamp = new ServerTimestampResponseParser(data).getResponse();

        QueryResult<ServerTimestamp> result = new QueryResult<ServerTimestamp>();
        result.resultObject = new ServerTimestamp(resultTimeStamp);
        return result;
    }

    @Override
    protected void getResultFromData(@NonNull byte[] data, @NonNull CompletionListener<QueryResult<ServerTimestamp>> listener) throws Throwable {

    }
}
