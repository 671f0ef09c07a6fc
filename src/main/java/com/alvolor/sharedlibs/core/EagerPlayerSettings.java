/*
 * Static settings facade whose getters return empty strings and whose init overloads do nothing,
 * so the app name, version name and device identifier read as "" whether or not init was called.
 */
package com.alvolor.sharedlibs.core;

import android.content.Context;

import androidx.annotation.NonNull;

public class EagerPlayerSettings {
    @NonNull
    public static
    String getAppName() {
        return "";
    }

    @NonNull
    public static
    String getVersionName() {
        return "";
    }

    @NonNull
    public static
    String getUniqueDeviceIdentifier() {
        return "";
    }

    /**
     * Both init overloads ignore their arguments and keep no state.
     */
    public static
    void init(@NonNull String iAppName, @NonNull String iPlatformName, @NonNull String iDeviceVersion) {

    }

    public static
    void init(@NonNull Context iActivityContext) {

    }
}
