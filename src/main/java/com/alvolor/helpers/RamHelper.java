/*
 * Reads memory figures from ActivityManager.MemoryInfo, queried fresh on every call. Each public
 * method first checks the context and returns -1 for byte counts, or false for flags, when it or
 * its application context is null.
 */
package com.alvolor.helpers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class RamHelper {
    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        if (isContextUnavailable(context))
            return null;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the activity service is unavailable the MemoryInfo stays unfilled with fields at 0,
        // so getTotalRAM gives 0 and isMemoryBelowThreshold gives true since 0 <= 0.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    private static boolean isContextUnavailable(Context context) {
        if (context == null || context.getApplicationContext() == null)
            return true;
        return false;
    }

    /**
     * @return available physical RAM in bytes
     */
    public static long getAvailableRAM(Context context) {
        if (isContextUnavailable(context))
            return -1;
        // The context was checked just above, so getMemoryInfo's null return isn't reached from
        // here.
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo.availMem;
    }

    /**
     * @return total physical RAM in bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getTotalRAM(Context context) {
        if (isContextUnavailable(context))
            return -1;
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo.totalMem;
    }

    /**
     * @return true if the device is running low on memory
     */
    public static boolean isLowMemory(Context context) {
        if (isContextUnavailable(context))
            return false;
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo.lowMemory;
    }

    /**
     * @return true if available physical RAM below threshold
     */
    public static boolean isMemoryBelowThreshold(Context context) {
        if (isContextUnavailable(context))
            return false;
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // threshold is the system's low-memory level in bytes, so this turns true once available
        // memory has fallen to it.
        return memoryInfo.availMem <= memoryInfo.threshold;
    }
}
