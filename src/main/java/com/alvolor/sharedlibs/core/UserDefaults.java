package com.alvolor.sharedlibs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.sharedlibs.utils.Log;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper over one SharedPreferences file with a single shared editor. init() must run
 * before any other call. Writes stay pending, and reads do not see them, until synchronize() or
 * putBundle() applies the editor.
 */
public final class UserDefaults {

    public static final String ALERT_ENABLED = "isAlertEnabled";
    public static final String USER_UDID = "userUdid";
    public static final String LAST_ASK_DATE_FOR_NOTIFICATION_PROMPT = "LAST_ASK_DATE_FOR_NOTIFICATION_PROMPT";
    public static final String LAST_SHARED_SCREENSHOT_LOCATION = "lastSharedScreenshotLocation";
    public static final String LOCALYTICS_PUSH_NOTIFICATION_DATA = "localyticsPushNotiData";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    /**
     * Created lazily and then reused. Because every put, remove and clear goes through this one
     * editor, a single apply() commits all pending edits together.
     */
    private static SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public static void clear() {
        // Stays pending like any other edit. When the batch is applied, Android runs the clear
        // before the puts in the same batch, whatever order they were called in.
        getEditor().clear();
    }

    public static boolean contains(String iKey) {
        return preferences.contains(iKey);
    }

    /**
     * Sync method call for fetching persisted data of type boolean.
     *
     * @param key The value is stored in this key.
     */
    public static boolean getBoolean(@NonNull String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Sync method call for fetching persisted data of type boolean.
     *
     * @param key          The value is stored in this key.
     * @param defaultValue value default boolean value.
     */
    public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns null when the key is missing, because the empty default is not valid JSON, or when
     * the stored text is not a JSON object. Every value comes back as a String, so a stored 3
     * reads as "3".
     */
    public static Bundle getBundle(String iKey) {
        String storedData = preferences.getString(iKey, "");

        Bundle map = new Bundle();

        try {
            JSONObject data = new JSONObject(storedData);
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.putString(key, data.getString(key));
            }
        } catch (final JSONException e) {
            Log.e("UserDefaults", "getMap " + e.getMessage());
            map = null;
        }

        return map;
    }

    /**
     * Sync method call for fetching persisted data of type float.
     *
     * @param key The value is stored in this key.
     */
    public static float getFloat(@NonNull String key) {
        return preferences.getFloat(key, 0);
    }

    /**
     * Sync method call for fetching persisted data of type float.
     *
     * @param key          The value is stored in this key.
     * @param defaultValue value default float value.
     */
    public static float getFloat(@NonNull String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Sync method call for fetching persisted data of type int.
     *
     * @param key The value is stored in this key.
     */
    public static int getInt(@NonNull String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * Sync method call for fetching persisted data of type int.
     *
     * @param key          The value is stored in this key.
     * @param defaultValue value default int value.
     */
    public static int getInt(@NonNull String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Sync method call for fetching persisted data of type long.
     *
     * @param key The value is stored in this key.
     */
    public static long getLong(@NonNull String key) {
        return preferences.getLong(key, 0);
    }

    /**
     * Sync method call for fetching persisted data of type long.
     *
     * @param key          The value is stored in this key.
     * @param defaultValue default long value.
     */
    public static long getLong(@NonNull String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Sync method call for fetching persisted data of type string.
     *
     * @param key The value is stored in this key.
     */
    @Nullable
    public static String getString(@NonNull String key) {
        return preferences.getString(key, null);
    }

    /**
     * Sync method call for fetching persisted data of type string.
     *
     * @param key          The value is stored in this key.
     * @param defaultValue default string value.
     */
    public static String getString(@NonNull String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Sync method call for fetching persisted data of type a Set of String.
     *
     * @param keyString The values are stored using this key.
     */
    @Nullable
    public static Set<String> getStringSet(@NonNull String keyString) {
        return preferences.getStringSet(keyString, null);
    }

    /**
     * Uses the file named "com.alvolor.userdefaults".
     */
    public static void init(@NonNull Context context) {
        init(context, "com.alvolor.userdefaults");
    }

    /**
     * Opens the named SharedPreferences file; calls after the first one are ignored.
     *
     * @param context  Used to open the SharedPreferences file.
     * @param iPrefName Name of the SharedPreferences file.
     */
    public static void init(@NonNull Context context, @NonNull String iPrefName) {
        // Only the first call opens a file. A later init with a different name keeps reading the
        // first file.
        if (preferences == null) {
            preferences = context.getSharedPreferences(iPrefName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Sync method call for storing data of type boolean.
     *
     * @param key   The value is stored in this key.
     * @param value The value to be stored at the specified key.
     */
    public static void putBoolean(@NonNull String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    /**
     * Unlike the other puts, this applies the editor at once, so it also commits any edits queued
     * earlier. If any value fails to convert, nothing is written.
     */
    public static void putBundle(@NonNull String iKey, Bundle iBundle) {
        JSONObject data = new JSONObject();
        try {
            for (String key : iBundle.keySet()) {
                data.put(key, iBundle.get(key));
            }

            UserDefaults.getEditor().putString(iKey, data.toString());
            UserDefaults.getEditor().apply();
        } catch (final JSONException e) {
            Log.e("UserDefaults", "putMap " + e.getMessage());
        }
    }

    /**
     * Sync method call for storing data of type float.
     *
     * @param key   The value is stored in this key.
     * @param value The value to be stored at the specified key.
     */
    public static void putFloat(@NonNull String key, float value) {
        getEditor().putFloat(key, value);
    }

    /**
     * Sync method call for storing data of type int.
     *
     * @param key   The value is stored in this key.
     * @param value The value to be stored at the specified key.
     */
    public static void putInt(@NonNull String key, int value) {
        getEditor().putInt(key, value);
    }

    /**
     * Sync method call for storing data of type long.
     *
     * @param key   The value is stored in this key.
     * @param value The value to be stored at the specified key.
     */
    public static void putLong(@NonNull String key, long value) {
        getEditor().putLong(key, value);
    }

    /**
     * Sync method call for storing data of type string.
     *
     * @param key   The value is stored in this key.
     * @param value The value to be stored at the specified key.
     */
    public static void putString(@NonNull String key, @NonNull String value) {
        getEditor().putString(key, value);
    }

    /**
     * Sync method call for storing data of type a Set of String.
     *
     * @param keyString The value is stored in this key.
     * @param value  The Set of String to be stored at the specified key.
     */
    public static void putStringSet(@NonNull String keyString, @NonNull Set<String> value) {
        getEditor().putStringSet(keyString, value);
    }

    /**
     * Sync method call to remove stored data that was previously saved.
     *
     * @param key The key of the stored data to remove.
     */
    public static void remove(@NonNull String key) {
        getEditor().remove(key);
    }

    /**
     * Applies the pending edits of the editor to the preferences.
     */
    public static void synchronize() {
        // apply() writes to disk asynchronously, while the in-memory preferences update
        // immediately.
        getEditor().apply();
    }
}
