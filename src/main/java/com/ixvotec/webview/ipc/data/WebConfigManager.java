/*
 * A process-wide singleton whose typed getters and setters all become ContentProviderClient.call
 * requests to WebIpcProvider, which stores everything as strings. Ints are written as decimal text
 * and parsed back on read. Any failed call reads as no value, so getters fall back to their
 * defaults.
 */
package com.ixvotec.webview.ipc.data;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvotec.webview.ipc.WebIpcProvider;

/**
 * Key/value settings that the game and web processes share, kept by {@link WebIpcProvider}.
 */
public class WebConfigManager {
    private static final String KEY_SHARE_STATUS = "share_status";
    private static final String KEY_LOGIN_STATUS = "login_status";
    private static final String KEY_SONG_LOCK_CALLBACK = "song_lock_callback";
    private static final String KEY_LOGIN_GAME_SERVICE = "login_game_service";
    private static final String KEY_USER_INFO = "user_info";

    private static WebConfigManager sInstance;
    private final Context mContext;

    private WebConfigManager(Context context) {
        // The application context is preferred, so the singleton does not hold on to a caller's
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is kept; later callers get the same instance whatever
     * context they pass.
     */
    public static synchronized WebConfigManager getInstanse(Context context) {
        if (sInstance == null) {
            sInstance = new WebConfigManager(context);
        }
        return sInstance;
    }

    private String get(String key) {
        try {
            ContentProviderClient client = WebIpcProvider.getClient(mContext);
            // WebIpcProvider answers a read for any method other than "put", so "get" serves only
            // as a label.
            Bundle reply = client == null ? null : client.call("get", key, null);
            // A key that was never set, or was removed, reads as null.
            return reply == null ? null : reply.getString("value");
        } catch (Exception e) {
            // the web process is gone: its dead client is released, so the next call reaches a new one
            WebIpcProvider.release();
            return null;
        }
    }

    private void put(String key, String value) {
        try {
            ContentProviderClient client = WebIpcProvider.getClient(mContext);
            if (client != null) {
                Bundle extras = new Bundle();
                // A null value makes WebIpcProvider remove the key, so setStringValue(key, null)
                // deletes it.
                extras.putString("value", value);
                client.call("put", key, extras);
            }
        } catch (Exception e) {
            // the web process is gone: the value is dropped with it, and its dead client released
            WebIpcProvider.release();
        }
    }

    public void setStringValue(String key, String value) {
        put(key, value);
    }

    public String getStringValue(String key, String defValue) {
        String value = get(key);
        return value == null ? defValue : value;
    }

    public void setIntValue(String key, int value) {
        put(key, String.valueOf(value));
    }

    public int getIntValue(String key, int defValue) {
        String value = get(key);
        try {
            // Example: "42" gives 42, a missing or empty value gives defValue, and text such as
            // "4x" reaches the catch and also gives defValue.
            return TextUtils.isEmpty(value) ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setShareStatus(String status) {
        put(KEY_SHARE_STATUS, status);
    }

    public String getShareStatus() {
        return getStringValue(KEY_SHARE_STATUS, "");
    }

    public String getLoginStatus() {
        return getStringValue(KEY_LOGIN_STATUS, "");
    }

    public String getSongLockCallback() {
        return getStringValue(KEY_SONG_LOCK_CALLBACK, "");
    }

    public boolean getLoginGameService() {
        // A missing value gives false; only the text "true", in any letter case, gives true.
        return Boolean.parseBoolean(get(KEY_LOGIN_GAME_SERVICE));
    }

    public String getUseInfo() {
        return getStringValue(KEY_USER_INFO, "");
    }
}
