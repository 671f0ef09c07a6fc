/*
 * Forwards each level straight to android.util.Log with the same tag and message. printStackTrace
 * writes a throwable's full trace at error level under the fixed tag "Exception".
 */
package com.alvolor.sharedlibs.utils;

/**
 * Log wrapper over android.util.Log used by the shared libraries.
 */
public final class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void printStackTrace(Throwable tr) {
        android.util.Log.e("Exception", getStackTraceString(tr));
    }

    /**
     * Delegates to android.util.Log, so the text matches what Log.e with a throwable would print.
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
