// Stand-in for the Tenjin SDK (not served): one instance per API key that keeps an install id in
// the app's preferences and records what it is sent (sent), in order, instead of posting it.
// With optInOutUsingCMP the IAB TCF consent in the default preferences decides: where GDPR applies
// and purpose 1 (store/access on device) is not consented, nothing is recorded.
package com.tenjin.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TenjinSDK {
    public enum AppStoreType { googleplay }

    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    public final List<String> sent = new ArrayList<>();
    private final Context context;
    private String[] optInParams = new String[0];
    private AppStoreType appStore;
    private boolean optedOut;

    private TenjinSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK instance = instances.get(apiKey);
        if (instance == null) {
            instance = new TenjinSDK(context);
            instances.put(apiKey, instance);
        }
        return instance;
    }

    public void optInParams(String[] params) {
        optInParams = params.clone();
    }

    public void setAppStore(AppStoreType type) {
        appStore = type;
    }

    public void optInOutUsingCMP() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0) == 1;
        optedOut = gdprApplies && !prefs.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }

    public void optIn() {
        optedOut = false;
    }

    public void optOut() {
        optedOut = true;
    }

    public void optInGoogleDMA() {
        record("google_dma", "granted");
    }

    public void optOutGoogleDMA() {
        record("google_dma", "denied");
    }

    public void connect() {
        record("connect", "store=" + appStore + " params=" + Arrays.toString(optInParams));
    }

    public String getAnalyticsInstallationId() {
        SharedPreferences prefs = context.getSharedPreferences("tenjin", Context.MODE_PRIVATE);
        String id = prefs.getString("analytics_installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("analytics_installation_id", id).apply();
        }
        return id;
    }

    public void eventWithName(String name) {
        record("event", name);
    }

    public void eventAdImpressionAppLovin(JSONObject json) {
        record("ad_impression_applovin", json.toString());
    }

    public void eventAdImpressionIronSource(JSONObject json) {
        record("ad_impression_ironsource", json.toString());
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        record("transaction", productName + "," + currencyCode + "," + quantity + "," + unitPrice
                + "," + purchaseData + "," + dataSignature);
    }

    private synchronized void record(String kind, String value) {
        if (!optedOut) sent.add(kind + ":" + value);
    }
}
