/*
 * Sends analytics events to Firebase through one static FirebaseAnalytics instance that
 * initialize() creates on first call. Both logging methods need that instance. Until initialize()
 * has run, they report the problem through KaError and drop the event. The ad-impression method
 * maps mediation and network details onto Firebase's standard ad parameters.
 */
package com.alvolor.shared.analytics;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvolor.shared.error.KaError;

import dev.norvanex.lib.NorvanexActivity;

public class KaFirebase {
    /**
     * Null until initialize() runs; both logging methods check it.
     */
    private static FirebaseAnalytics analytics;

    public static void initialize() {
        // Repeated calls keep the first instance and do nothing else.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(NorvanexActivity.getContext());
            Log.d("KaFirebase", "initialize: done.");
        }
    }

    public static void logAdImpressionMediation(String mediationNetwork, String adNetwork, String adType, String placementId, double price) {
        if (analytics == null) {
            KaError.log("Firebase instance is null", "Failed to log ad revenue.");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, mediationNetwork);
        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, adNetwork);
        bundle.putString(FirebaseAnalytics.Param.AD_FORMAT, adType);
        bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, placementId);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        // Currency is fixed, so price is always reported as US dollars.
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        analytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, bundle);
    }

    public static void logEvent(String eventName, Bundle parameters) {
        if (analytics != null) {
            analytics.logEvent(eventName, parameters);
            // parameters.size() needs a non-null bundle; only the parameter count is logged, not
            // the values.
            Log.d("KaFirebase", String.format("logEvent: %s, parameters: %s", eventName, parameters.size()));
        } else {
            KaError.log("Firebase instance is null", "Failed to log event " + eventName);
        }
    }
}
