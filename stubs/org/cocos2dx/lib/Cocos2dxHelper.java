// Stand-in for the old engine's Java helper (org.cocos2dx.lib, a customised cocos2d-x fork): the
// engine's key-value store runs on the preferences the app hands in, and the "GL thread" is the
// main engine stand-in's GL thread (one engine in the program).
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

import com.ixvotec.util.ISharedPreferences;

import dev.norvanex.lib.NorvanexEngine;

public class Cocos2dxHelper {
    private static Activity sActivity;
    private static ISharedPreferences sPreferences;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void initByService(Context context) {
    }

    public static Activity getActivity() {
        return sActivity != null ? sActivity : (Activity) Cocos2dxActivity.getContext();
    }

    public static void runOnGLThread(Runnable runnable) {
        NorvanexEngine.runOnGLThread(runnable);
    }

    public static String getSharedPreferenceName() {
        return "Cocos2dxPrefsFile";
    }

    public static void setSharedPreferenceImpl(ISharedPreferences preferences) {
        sPreferences = preferences;
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return sPreferences.getIntValue(key, defaultValue);
    }

    public static long getLongForKey(String key, long defaultValue) {
        return sPreferences.getLongValue(key, defaultValue);
    }

    public static void setLongForKey(String key, long value) {
        sPreferences.setLongValue(key, value);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return sPreferences.getStringValue(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        sPreferences.setStringValue(key, value);
    }
}
