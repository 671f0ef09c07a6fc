/*
 * Gives the current time in seconds as a base timestamp plus the time elapsed since, as reported
 * by TimeUtil. The base is fetched from ServerTimestampService; start sends a request only when no
 * timestamp is held and none is pending. On success the result is stored, TimeUtil is
 * reinitialized and TimestampUpdatedEvent is dispatched. forceToUseDeviceTime can replace the
 * server base with device time.
 */
package com.alvolor.sharedlibs.core;

import androidx.annotation.Nullable;

import com.cynovik.event.EagerEventDispatcher;
import com.alvolor.sharedlibs.generatedservices.servertimestamp.ServerTimestamp;
import com.alvolor.sharedlibs.generatedservices.servertimestamp.ServerTimestampService;
import com.alvolor.sharedlibs.service.QueryResult;
import com.alvolor.sharedlibs.service.ServiceQueryResultHandler;
import com.alvolor.sharedlibs.utils.TimeUtil;

import java.util.Calendar;
import java.util.Date;

public final class ServerTimeHandler {

    private ServerTimestamp serverTimestamp = null;
    /**
     * Set by start and cleared only in onError; after a success, start is kept from re-requesting
     * because serverTimestamp is then set.
     */
    private boolean requestInFlight;
    private boolean useDeviceTime = false;

    private ServiceQueryResultHandler resultHandler = new ServiceQueryResultHandler() {
        @Override
        public void onComplete(QueryResult result) {
            // When device time is forced, the server's answer is discarded and device seconds
            // become the base.
            if (useDeviceTime) {
                serverTimestamp = new ServerTimestamp(readDeviceTimeSeconds());
            } else {
                serverTimestamp = (ServerTimestamp) result.resultObject;
            }
            // TimeUtil.init runs each time the base changes, and currentTime adds
            // TimeUtil.elapsedTime() to that base.
            TimeUtil.init();

            EagerEventDispatcher.dispatch(new TimestampUpdatedEvent());
        }

        @Override
        public void onError(Throwable throwable) {
            // Clearing the flag lets a later start retry. A held timestamp with a value of zero or
            // less is dropped, so the next start fetches again.
            requestInFlight = false;

            if(serverTimestamp == null)
            {
                return;
            }
            if (serverTimestamp.value <= 0) {
                serverTimestamp = null;
            }
        }
    };

    private final ServerTimestampService timestampService;

    public ServerTimeHandler() {
        this.timestampService = new ServerTimestampService();
        // The handler is wired in before any execute call, so the service's first result reaches
        // it.
        this.timestampService.resultHandler = this.resultHandler;
    }

    public void forceToUseDeviceTime(boolean iFlag) {
        useDeviceTime = iFlag;
        if (useDeviceTime) {
            // Forcing device time sets the base at once without a request. Turning the flag off
            // later keeps this base, and start will not fetch because serverTimestamp is non-null.
            serverTimestamp = new ServerTimestamp(readDeviceTimeSeconds());
            TimeUtil.init();
        }
    }

    private long readDeviceTimeSeconds() {
        // Milliseconds are divided by 1000 to give whole seconds; 1,700,000,123,456 ms becomes
        // 1,700,000,123 s.
        return Calendar.getInstance().getTime().getTime() / 1000;
    }

    @Nullable
    public final Date currentDate() {
        long now = currentTime();
        // Zero, negative and the -1 unknown value all give null. Otherwise seconds are multiplied
        // by 1000 because Date takes milliseconds.
        if (now <= 0) {
            return null;
        }

        return new Date(now * 1000);
    }

    public final long currentTime() {
        if (serverTimestamp == null) {
            if (useDeviceTime) {
                return readDeviceTimeSeconds();
            } else {
                return -1;
            }
        }

        long elapsed = TimeUtil.elapsedTime();
        // With a base of 1,000,000 and TimeUtil reporting 30, the result is 1,000,030.
        return serverTimestamp.value + elapsed;
    }

    public final long elapsedTime() {
        // With no base this returns device seconds when forced, otherwise -1, rather than an
        // elapsed span.
        if (serverTimestamp == null) {
            if (useDeviceTime) {
                return readDeviceTimeSeconds();
            } else {
                return -1;
            }
        }

        long now = currentTime();
        // currentTime minus the base, which equals TimeUtil.elapsedTime().
        return now - serverTimestamp.value;
    }


    public final void onNetworkConnected() {
        start();
    }

    public final void onResume() {
        start();
    }

    // Requests the server timestamp once, unless one is known or a request is pending
    public final void start() {
        if (serverTimestamp == null) {
            if (requestInFlight == false) {
                requestInFlight = true;
                timestampService.execute();
            }
        }
    }
}
