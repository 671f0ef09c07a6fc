/*
 * Keeps strings in one private SharedPreferences file behind a lazily created singleton that all
 * callers share; keys never stored read back as null.
 */
package com.ixvotec.appRecom;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store in the app's files (prefs "app_card_cache").
 */
public class CacheUtils {

    private static CacheUtils instance;
    private final SharedPreferences preferences;

    private CacheUtils(Context context) {
        preferences = context.getSharedPreferences("app_card_cache", Context.MODE_PRIVATE);
    }

    public static synchronized CacheUtils get(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton does not hold on to the activity
            // that first asked for it.
            instance = new CacheUtils(context.getApplicationContext());
        }
        return instance;
    }

    public String getAsString(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
