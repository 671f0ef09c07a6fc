package com.miterix.unifiediap;

import org.json.JSONObject;

/**
 * Reads one field of a JSON object, giving the fallback when the key is missing or null.
 */
public class JsonUtil {
    public static boolean getBoolean(JSONObject jsonObject, String key, boolean fallback) {
        return jsonObject.isNull(key) ? fallback : jsonObject.optBoolean(key, fallback);
    }

    public static int getInt(JSONObject jsonObject, String key, int fallback) {
        return jsonObject.isNull(key) ? fallback : jsonObject.optInt(key, fallback);
    }

    public static long getLong(JSONObject jsonObject, String key, long fallback) {
        return jsonObject.isNull(key) ? fallback : jsonObject.optLong(key, fallback);
    }

    public static String getString(JSONObject jsonObject, String key, String fallback) {
        return jsonObject.isNull(key) ? fallback : jsonObject.optString(key, fallback);
    }
}
