/*
 * Implements ISharedPreferences over an Android SharedPreferences file opened in private mode from
 * the application context. Each getter fetches the store through getPreferences and returns the
 * caller's default when no store is available. Each setter opens its own editor, puts one value
 * and finishes with apply. apply updates the in-memory copy at once but writes to disk
 * asynchronously, so a read right after a write sees the new value.
 */
package com.ixvotec.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvotec.util.ISharedPreferences;

/**
 * SharedPreferences读取数据类
 */
public class ServicePreferencesHelper implements ISharedPreferences {
	private Context context;
	private SharedPreferences preferences;
	private String prefName;

	/**
	 * 初始化SharedPreferences
	 */
	public ServicePreferencesHelper(Context context, String prefName) {
		// A null or empty name is rejected before the context is touched.
		if (TextUtils.isEmpty(prefName)) {
			throw new IllegalArgumentException();
		}
		// Holding the application context keeps the helper from retaining a shorter-lived context
		// such as an activity.
		this.context = context.getApplicationContext();
		this.prefName = prefName;
		this.preferences = this.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	/**
	 * apply returns without waiting for the disk write and reports no success or failure.
	 */
	private void applyEditor(SharedPreferences.Editor editor) {
		editor.apply();
	}

	/**
	 * 获取SharedPreferences
	 */
	private SharedPreferences getPreferences() {
		// Reopens the named file if the field is null, so every accessor works from whatever this
		// returns.
		if (preferences == null) {
			preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		}

		return preferences;
	}

	/**
	 * 获取Boolean类型的数据
	 * @param key 取值的key键
	 * @param defaultValue 默认值
     */
	@Override
	public boolean getBooleanValue(String key, boolean defaultValue) {
		SharedPreferences preferences = getPreferences();
		// SharedPreferences throws ClassCastException here if the key holds a value of another
		// type; the same holds for the other typed getters.
		return (preferences != null) ? preferences.getBoolean(key, defaultValue) : defaultValue;
	}

	/**
	 * 获取float类型数据
	 * @param key 取值的key键
	 * @param defaultValue 默认值
	 */
	@Override
	public float getFloatValue(String key, float defaultValue) {
		SharedPreferences preferences = getPreferences();
		return (preferences != null) ? preferences.getFloat(key, defaultValue) : defaultValue;
	}

	/**
	 * 获取int类型数据
	 * @param key 取值的key键
	 * @param defaultValue 默认值
     */
	@Override
	public int getIntValue(String key, int defaultValue) {
		SharedPreferences preferences = getPreferences();
		return (preferences != null) ? preferences.getInt(key, defaultValue) : defaultValue;
	}

	/**
	 * 获取Long类型数据
	 * @param key 取值的key键
	 * @param defaultValue 默认值
     */
	@Override
	public long getLongValue(String key, long defaultValue) {
		SharedPreferences preferences = getPreferences();
		return (preferences != null) ? preferences.getLong(key, defaultValue) : defaultValue;
	}

	/**
	 * 获取String类型数据
	 * @param key 取值的key键
	 * @param defaultValue 默认值
     */
	@Override
	public String getStringValue(String key, String defaultValue) {
		SharedPreferences preferences = getPreferences();
		return (preferences != null) ? preferences.getString(key, defaultValue) : defaultValue;
	}


	/**
	 * 写入Boolean类型的数据
	 * @param key 取值的key键
	 * @param value 保存的值
     */
	@Override
	public void setBooleanValue(String key, boolean value) {
		SharedPreferences preferences = getPreferences();
		if (preferences == null) return;
		// Every setter commits only its own key, so several calls produce several separate applies
		// rather than one batch.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(key, value);
		applyEditor(edit);
	}

	/**
	 * 写入float类型的数据
	 * @param key 取值的key键
	 * @param value 保存的值
	 */
	@Override
	public void setFloatValue(String key, float value) {
		SharedPreferences preferences = getPreferences();
		if (preferences == null) return;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putFloat(key, value);
		applyEditor(edit);
	}

	/**
	 * 写入Int类型的数据
	 * @param key 取值的key键
	 * @param value 保存的值
	 */
	@Override
	public void setIntValue(String key, int value) {
		SharedPreferences preferences = getPreferences();
		if (preferences == null) return;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		applyEditor(edit);
	}

	/**
	 * 写入Long型的数据
	 * @param key 取值的key键
	 * @param value 保存的值
     */
	@Override
	public void setLongValue(String key, long value) {
		SharedPreferences preferences = getPreferences();
		if (preferences == null) return;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(key, value);
		applyEditor(edit);
	}

	/**
	 * 写入String的数据
	 * @param key 取值的key键
	 * @param value 保存的值
     */
	@Override
	public void setStringValue(String key, String value) {
		SharedPreferences preferences = getPreferences();
		if (preferences == null) return;
		SharedPreferences.Editor edit = preferences.edit();
		// SharedPreferences treats a null value as removing the key, so a later read returns the
		// caller's default.
		edit.putString(key, value);
		applyEditor(edit);
	}


}
