/*
 * Returns PendingIntent flags: update-current always, plus an explicit mutable flag from Android
 * 12 (API S) on, where mutability must be declared.
 */
package com.alvolor.shared.utils;

import android.app.PendingIntent;
import android.os.Build;

public class KaPendingIntentUtils {
    public static int getMutability() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Need to specify if mutable/immutable
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }
}
