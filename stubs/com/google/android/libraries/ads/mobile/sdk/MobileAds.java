// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): initialisation and debug menu.
package com.google.android.libraries.ads.mobile.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    /**
     * Only the built-in adapter runs here: it is ready when an app id is given. The listener is
     * called on the calling thread.
     */
    public static void initialize(Context context, InitializationConfig config, OnAdapterInitializationCompleteListener listener) {
        long start = System.currentTimeMillis();
        boolean ready = config.getApplicationId() != null && !config.getApplicationId().isEmpty();
        Map<String, AdapterStatus> statuses = new HashMap<>();
        statuses.put("com.google.android.libraries.ads.mobile.sdk.MobileAds", new AdapterStatus(
                ready ? AdapterStatus.InitializationState.COMPLETE : AdapterStatus.InitializationState.NOT_READY,
                (int) (System.currentTimeMillis() - start), ready ? "" : "Missing application id"));
        listener.onAdapterInitializationComplete(new InitializationStatus(statuses));
    }

    public static void openDebugMenu(Activity activity, String adUnitId) {
        Log.d("MobileAds", "debug menu opened for " + adUnitId);
    }
}
