/*
 * Reports attribution, ad revenue, custom events and purchases to the Tenjin SDK. Each method gets
 * the SDK through TenjinSDK.getInstance with the activity context and the same key string, instead
 * of keeping a reference. initialize() sets the opt-in fields, the app store and optional CMP
 * consent, then connects, passes the installation ID to IAPLogger and sets the initialized flag.
 * connect() and getAnalyticsInstallationId() act only after that flag is set; the logging methods
 * do not check it. logTransaction reads purchase fields from a string map and falls back to
 * defaults for missing keys.
 */
package com.alvolor.shared.analytics;

import android.util.Log;

import androidx.annotation.NonNull;

import com.alvolor.shared.error.KaError;
import com.applovin.mediation.MaxAd;
import com.miterix.unifiediap.IAPLogger;
import com.tenjin.android.TenjinSDK;

import dev.norvanex.lib.NorvanexActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KaTenjin {
    private static final String[] emptyStrings = new String[] {};
    /**
     * The device and app fields Tenjin may collect, passed to optInParams() in initialize().
     */
    private static final String[] optInParams = new String[] {
            "ip_address",
            "advertising_id",
            "developer_device_id",
            "limit_ad_tracking",
            "referrer",
            "platform",
            "os_version",
            "device_model",
            "device_brand",
            "connection_type",
            "app_version",
            "locale",
            "build_id",
    };
    /**
     * Set only at the end of initialize() and never reset.
     */
    private static boolean initialized = false;

    /**
     * Only a missing key gives the default and a KaError entry; a key stored with a null value
     * returns null.
     */
    private static String getCachedValue(HashMap<String, String> cachedParams, String key, String defaultValue) {
        if (cachedParams.containsKey(key)) {
            return cachedParams.get(key);
        } else {
            KaError.log("Tenjin get cached value failed", String.format("Key %s not found. Using default value.", key));
            return defaultValue;
        }
    };

    public static void connect() {
        if (initialized) {
            Log.d("KaTenjin", "connect: already initialized.");

            // After initialization, each call connects again.
            TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");
            instance.connect();

            Log.d("KaTenjin", "connect: done.");
        } else {
            Log.d("KaTenjin", "connect: Tenjin not initialized. Call initialize() first.");
        }
    }

    public static String getAnalyticsInstallationId() {
        if (initialized) {
            TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");
            return instance.getAnalyticsInstallationId();
        } else {
            Log.d("KaTenjin", "getAnalyticsInstallationId: Tenjin not initialized. Call initialize() first.");
            // Callers get an empty string, not null, before initialization.
            return "";
        }
    }

    public static void initialize(boolean enableCMP) {
        TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");

        instance.optInParams(optInParams);
        instance.setAppStore(TenjinSDK.AppStoreType.googleplay);
        if (enableCMP) {
            // Consent then comes from the CMP, and only when enableCMP is true.
            instance.optInOutUsingCMP();
        }
        // Opt-ins, store type and CMP choice are all set before connecting.
        instance.connect();

        Log.d("KaTenjin", "initialize: done.");

        // The installation ID read right after connect() is shared with the IAP logger.
        IAPLogger.getInstance().setTenjinAnalyticsInstallationID(instance.getAnalyticsInstallationId());
        // Set last, so connect() and getAnalyticsInstallationId() stay inactive until the setup
        // above has finished.
        initialized = true;
    }

    public static void logAdImpressionAppLovin(@NonNull JSONObject impressionData) {
        TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");
        instance.eventAdImpressionAppLovin(impressionData);
    }

    /**
     * MAX reports the revenue on the ad; the same fields go to Tenjin in the JSON form.
     */
    public static void logAdImpressionAppLovin(@NonNull MaxAd ad) {
        // JSONObject.put rejects a NaN or infinite revenue with JSONException; the error is logged
        // and nothing is sent to Tenjin.
        JSONObject impressionData = new JSONObject();
        try {
            impressionData.put("ad_unit_id", ad.getAdUnitId());
            impressionData.put("format", ad.getFormat().getLabel());
            impressionData.put("network_name", ad.getNetworkName());
            impressionData.put("revenue", ad.getRevenue());
        } catch (JSONException e) {
            KaError.log("Tenjin AppLovin impression failed", e.getMessage());
            return;
        }
        // Sends the JSON to the overload above, which forwards it to Tenjin.
        logAdImpressionAppLovin(impressionData);
    }

    public static void logAdImpressionIronSource(@NonNull JSONObject impressionData) {
        TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");
        instance.eventAdImpressionIronSource(impressionData);
    }

    public static void logEvent(String eventName) {
        TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");
        instance.eventWithName(eventName);

        Log.d("KaTenjin", String.format("logEvent: %s", eventName));
    }

    public static void logTransaction(HashMap<String, String> cachedParams) {
        // Missing text fields become empty strings and missing numbers become "0", so a
        // transaction can still be sent with quantity 0.
        String productID = getCachedValue(cachedParams,"product_id", "");
        String currencyCode = getCachedValue(cachedParams,"currency", "");

        String quantityString = getCachedValue(cachedParams,"quantity", "0");
        String unitPriceString = getCachedValue(cachedParams,"unit_price", "0");

        String purchaseData = getCachedValue(cachedParams,"purchase_data", "");
        String dataSignature = getCachedValue(cachedParams,"data_signature", "");

        // For example, quantity "2" and unit_price "0.99" send 2 × 0.99. Quantity "1.5" fails
        // Integer.parseInt, so the whole transaction is skipped and only the error is logged.
        try {
            int quantity = Integer.parseInt(quantityString);
            double unitPrice = Double.parseDouble(unitPriceString);
            TenjinSDK instance = TenjinSDK.getInstance(NorvanexActivity.getContext(), "YOUR_TENJIN_API_KEY");
            instance.transaction(productID, currencyCode, quantity, unitPrice, purchaseData, dataSignature);

            // Logs how many cached entries there were, not their values.
            Log.d("KaTenjin", String.format("logTransaction: done. parameters: %s", cachedParams.size()));
        } catch (NumberFormatException e) {
            KaError.log("Tenjin log transaction failed", String.format("Invalid parameters. Exception: %s", e.getMessage()));
        }
    }
}
