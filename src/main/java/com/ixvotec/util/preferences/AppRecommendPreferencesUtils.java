/*
 * Static facade over one lazily created ServicePreferencesHelper bound to the "preferences" file,
 * opened from GameApp's context. Every getter and setter reaches the store through getPreferences,
 * so the helper is built on first use. Missing keys read back as false, -1 or an empty string.
 */
package com.ixvotec.util.preferences;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.ISharedPreferences;

/**
 * 推荐格子相关SharedPreferences 工具类
 *
 */
public class AppRecommendPreferencesUtils {

	public static final String PREF_NAME = "preferences";	

	private static volatile ISharedPreferences sharedPreferences;

	/**
	 * Double-checked locking on the volatile field means concurrent first callers still create
	 * only one helper instance.
	 */
	private static ISharedPreferences getPreferences() {
		if (sharedPreferences == null) {
			synchronized (AppRecommendPreferencesUtils.class) {
				if (sharedPreferences == null) {
					sharedPreferences = new ServicePreferencesHelper(GameApp.mContext, PREF_NAME);
				}
			}
		}
		return sharedPreferences;
	}

	public static boolean getBoolean(String key){
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultValue){
		return getPreferences().getBooleanValue(key, defaultValue);
	}

	public static int getInt(String key){
		// A missing key returns -1, so callers cannot tell a stored -1 from an absent key.
		return getPreferences().getIntValue(key, -1);
	}

	public static String getString(String key){
		return getPreferences().getStringValue(key, "");
	}

	public static void putBoolean(String key, boolean value){
		getPreferences().setBooleanValue(key, value);
	}

	public static void putInt(String key, int value){
		getPreferences().setIntValue(key, value);
	}

	public static void putString(String key, String value){
		getPreferences().setStringValue(key, value);
	}
}
