// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): the application context the SDK was given.
package com.unity3d.services.core.properties;

import android.content.Context;

public class ClientProperties {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
