/*
 * Builds PendingIntent flags: FLAG_UPDATE_CURRENT always, plus FLAG_IMMUTABLE from Android 12 (API
 * S) on, where a mutability flag must be given.
 */
package com.alvolor.helpers;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentHelper {
    public static int getMutability()
    {
        int mutability;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            mutability = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        else
        {
            mutability = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return mutability;
    }
}
