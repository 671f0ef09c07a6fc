/*
 * Static wrapper around one SharedPreferences file named "cloudconfig", opened lazily from the
 * application context that init stores. Until init has been called, every getter returns its
 * default value and every setter or remover does nothing. Writes go through commitEditor, which
 * uses asynchronous apply on Gingerbread and later and synchronous commit before that.
 */
package com.ixvotec.kinfoc.report.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Set;

/**
 * SharePreference工具类
 */

public class SharePreferenceHelper {
    public static final String LOCAL_VERSION = "local_version";
    private static Context appContext;
    private static SharedPreferences preferences;

    /**
     * Returns null until init has stored a context; after that the opened preferences object is
     * cached in the static field and reused on later calls.
     */
    private static SharedPreferences getPreferences() {
        Context context = appContext;
        if (context != null) {
            if (preferences == null) {
                preferences = context.getSharedPreferences("cloudconfig", Context.MODE_PRIVATE);
            }
            return preferences;
        }
        return null;
    }

    /**
     * Gives null, not an empty set, when init has not run, so callers must check for null.
     */
    public static Set<String> getAllKey() {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return null;
        }
        return p.getAll().keySet();
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return defValue;
        }
        return p.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return defValue;
        }
        return p.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return defValue;
        }
        return p.getString(key, defValue);
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so the static field holds
        // no activity.
        appContext = context.getApplicationContext();

        // 初始化这里，保证在程序存活期间都使用同一个sharepreference
        getPreferences();
    }

    public static void removeKey(String key) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return;
        }
        SharedPreferences.Editor editor = p.edit();
        editor.remove(key);
        commitEditor(editor);
    }

    public static void setInt(String key, int value) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return;
        }
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(key, value);
        commitEditor(editor);
    }

    public static void setLong(String key, long value) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return;
        }
        SharedPreferences.Editor editor = p.edit();
        editor.putLong(key, value);
        commitEditor(editor);
    }

    public static void setString(String key, String value) {
        SharedPreferences p = getPreferences();
        if (p == null) {
            return;
        }
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        commitEditor(editor);
    }

    /**
     * apply needs API 9; SuppressLint only silences the lint warning that the version check
     * already guards.
     */
    @SuppressLint("NewApi")
    private static void commitEditor(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

}
