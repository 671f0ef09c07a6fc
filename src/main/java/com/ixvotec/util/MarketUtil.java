package com.ixvotec.util;

import android.content.Context;

public class MarketUtil {
    /**
     * Opens an app's page in the Play Store (or the browser without it); takes a package name or a
     * store URL.
     */
    public static void smartGo2GooglePlay(Context context, String packageOrUrl) {
        Commons.showCMInPlayStore(context, packageOrUrl.contains("://") ? packageOrUrl
                : "market://details?id=" + packageOrUrl);
    }
}
