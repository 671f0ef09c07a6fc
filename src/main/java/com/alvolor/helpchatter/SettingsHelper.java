package com.alvolor.helpchatter;

import android.app.Activity;

/**
 * The chat's settings button: opens this app's page in the system settings (notifications,
 * storage permission).
 */
public class SettingsHelper {
    public static void openSettings(Activity activity) {
        PermissionHelper.openAppSettings();
    }

    /** Nothing is held between openings. */
    public static void release() {
    }
}
