package com.ixvotec.util;

import android.util.Log;

/**
 * Log wrapper used across the old code; each level goes to the matching android.util.Log call.
 */
public class CMLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
