/*
 * Reads the system memory snapshot through ActivityManager and exposes single values from it. Each
 * public method fetches a fresh MemoryInfo via getMemoryInfo and falls back to a default when the
 * context is unusable: -1 for sizes, false for flags.
 */
package com.alvolor.shared.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Build;

public class RamHelper {

    /**
     * Returns null only for an invalid context; if ActivityManager is unavailable it still returns
     * a MemoryInfo that was never filled in.
     */
    private static MemoryInfo getMemoryInfo(Context context) {

        if (isInvalidContext(context)) {
            return null;
        }

        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }

        return memoryInfo;
    }

    private static boolean isInvalidContext(Context context) {
        // Short-circuits on a null context before calling getApplicationContext.
        return context == null || context.getApplicationContext() == null;
    }

    public static long getAvailableRAM(Context context) {
        // -1 marks an unusable context, so callers can tell it apart from a real byte count.
        long freeRAM = -1;

       final MemoryInfo memoryInfo = getMemoryInfo(context);
        if (memoryInfo != null) {
            freeRAM = memoryInfo.availMem;
        }

        return freeRAM;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getTotalRAM(Context context) {
        long totalRAM = -1;

        final MemoryInfo memoryInfo = getMemoryInfo(context);
        if (memoryInfo != null) {
            totalRAM = memoryInfo.totalMem;
        }

        return totalRAM;
    }

    public static boolean isLowMemory(Context context) {
        boolean isLowMemory = false;

        final MemoryInfo memoryInfo = getMemoryInfo(context);
        if (memoryInfo != null) {
            isLowMemory = memoryInfo.lowMemory;
        }

        return isLowMemory;
    }

    public static boolean isMemoryBelowThreshold(Context context) {
        boolean isMemoryBelowThreshold = false;

        final MemoryInfo memoryInfo = getMemoryInfo(context);
        if (memoryInfo != null) {
            // The comparison is inclusive: with availMem equal to threshold, for example both 200
            // MB, this reports true.
            isMemoryBelowThreshold = memoryInfo.availMem <= memoryInfo.threshold;
        }

        return isMemoryBelowThreshold;
    }
}
