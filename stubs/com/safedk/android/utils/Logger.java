// Stand-in for SafeDK's Logger (com.safedk.android.utils), which SafeDK's build step adds to the app; it has no artifact to depend on.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
