package com.cynovik.core;

import android.content.Context;

/**
 * App and system facts for the logs.
 */
public class SystemInfo {
    /**
     * Total system memory in MB. Nothing in this tree measures it, so it stays 0 and its readers
     * fall back to their floors.
     */
    public static long systemMemorySize;

    /**
     * The app's versionName, or "" when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
