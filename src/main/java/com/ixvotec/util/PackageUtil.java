package com.ixvotec.util;

import android.content.Context;
import android.content.Intent;

/**
 * Package-manager helpers; the lookups are those of {@link Commons}.
 */
public class PackageUtil {
    public static int getVersionCode(Context context, String packageName) {
        return Commons.getVersionCode(context, packageName);
    }

    public static boolean isHasPackage(Context context, String packageName) {
        return Commons.isHasPackage(packageName);
    }

    public static String getAppVersion(Context context) {
        return Commons.getVersionName(context);
    }

    /**
     * Starts the installed app's launcher activity; does nothing when it has none.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Commons.startActivity(context, intent);
        }
    }
}
