/*
 * Static helpers for device and process facts. getProcessName, which RuntimeCheck.init uses to
 * classify the process, tries /proc/self/cmdline first, then the running-process entry with this
 * pid, then the name declared in the application info.
 */
package com.ixvotec.system;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvotec.tile2.GameApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SystemUtil {

	/**
	 * Returns the system property, else the device model, else def; def is used only when both of
	 * the others are empty.
	 */
	public static String SP2(String key, String def) {
		String result = SystemProperties.get(key);
		if (TextUtils.isEmpty(result)) {
			result = Build.MODEL;
		}
		if (TextUtils.isEmpty(result)) {
			result = def;
		}
		return result;
	}

	public static String getAndroidID(Context context) {
		try {
			// Reads the "android_id" key; any exception gives an empty string.
			return Settings.System.getString(context.getContentResolver(),
					"android_id");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getProcessName(Context context) {
		// 优先从/proc/self/cmdline读取进程名
		File cmdlineFile = new File("/proc/self/cmdline");
		if (cmdlineFile.exists() && !cmdlineFile.isDirectory()) {
			BufferedReader localBufferedReader = null;
			try {
				localBufferedReader = new BufferedReader(new InputStreamReader(
						new FileInputStream(cmdlineFile)));
				// 获取process name
				String str = localBufferedReader.readLine();
				if (!TextUtils.isEmpty(str)) {
					return str.trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (localBufferedReader != null) {
					try {
						localBufferedReader.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// 读取失败,走备用方案
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
					.getRunningAppProcesses();
			if (runningAppProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
					if (info.pid == android.os.Process.myPid()) {
						return info.processName.trim();
					}
				}
			}
		}

		// Last resort, also reached when cmdline was empty or could not be read.
		return context.getApplicationInfo().processName;
	}

	public static boolean isHasSim() {
		boolean haSim = false;// 添加SIM卡检测
		try {
			// Reads GameApp.mContext, so it needs GameApp.onCreate to have run first; a null
			// context or service falls into the catch and yields false.
			TelephonyManager telephonyManager = ((TelephonyManager) GameApp.mContext.getSystemService(Context.TELEPHONY_SERVICE));
			if (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
				haSim = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return haSim;
	}

	/**
	 * 主进程是否存在
	 */
	public static boolean isUIProcessExist(Context context) {
		String packageName = context.getPackageName();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (mActivityManager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// Counts a process as the UI process only when its name equals the package name,
				// which is the default name of the main process, and its package list is
				// non-empty.
				if (appProcess.pkgList != null && appProcess.pkgList.length >= 1) {
					if (TextUtils.equals(appProcess.processName, packageName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
