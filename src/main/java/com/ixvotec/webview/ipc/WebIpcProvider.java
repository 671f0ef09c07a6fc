package com.ixvotec.webview.ipc;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the values that the game and web processes share through {@link com.ixvotec.webview.ipc.data.WebConfigManager}.
 * It lives with the web pages; a caller reaches it through one ContentProviderClient, which the game
 * process releases before it kills the web process.
 */
public class WebIpcProvider extends ContentProvider {
    public static ContentProviderClient s_cpClientFixer = null;
    private static final Map<String, String> sValues = new ConcurrentHashMap<>();

    public static synchronized ContentProviderClient getClient(Context context) {
        if (s_cpClientFixer == null) {
            s_cpClientFixer = context.getContentResolver().acquireUnstableContentProviderClient(
                    Uri.parse("content://" + context.getPackageName() + ".web_ipc_provider"));
        }
        return s_cpClientFixer;
    }

    public static synchronized void release() {
        if (s_cpClientFixer != null) {
            s_cpClientFixer.close();
            s_cpClientFixer = null;
        }
    }

    /** Method "put" stores extras' "value" under the key; any other method answers the key's value. */
    @Override
    public Bundle call(String method, String key, Bundle extras) {
        Bundle reply = new Bundle();
        if ("put".equals(method)) {
            String value = extras == null ? null : extras.getString("value");
            if (value == null) {
                sValues.remove(key);
            } else {
                sValues.put(key, value);
            }
        } else {
            reply.putString("value", sValues.get(key));
        }
        return reply;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
