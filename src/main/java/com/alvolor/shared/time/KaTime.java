package com.alvolor.shared.time;

import android.os.SystemClock;

/**
 * Can be used for getting while calculating time passed.
 * Will not be affected by device's time change
 */
public class KaTime {
    /**
     * Get the elapsed time (time since last boot) in milliseconds.
     * @return The time in milliseconds.
     */
    public static long getElapsedTimeMs() {
        // Includes deep sleep and restarts at boot, so only differences within one boot mean
        // anything.
        return SystemClock.elapsedRealtime();
    }
}
