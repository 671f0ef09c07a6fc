/*
 * Static facade over one ServerTimeHandler created when the class loads. Every method forwards to
 * it, so all callers share one timestamp and one request state. Times are in seconds, and -1 means
 * unknown.
 */
package com.alvolor.sharedlibs.core;

import androidx.annotation.Nullable;

import java.util.Date;

public final class EagerServerTimeHandler {

    private static ServerTimeHandler serverTimeHandler = new ServerTimeHandler();

    @Nullable
    public static final Date currentDate() {

        return serverTimeHandler.currentDate();
    }

    public static final long currentTime() {
        return serverTimeHandler.currentTime();
    }
    /**
     * init sends the first timestamp request. onNetworkConnected and onResume call the same start,
     * which does nothing once a timestamp is held or a request is pending.
     */
    public static final void init() {
        serverTimeHandler.start();
    }

    public static final void onNetworkConnected() {
        serverTimeHandler.onNetworkConnected();
    }

    public static final void onResume() {
        serverTimeHandler.onResume();
    }

    public static void forceToUseDeviceTime(boolean iFlag) {
        serverTimeHandler.forceToUseDeviceTime(iFlag);
    }

    public static final long elapsedTime() {
        return serverTimeHandler.elapsedTime();
    }
}
