/*
 * Pulls the cloud config over HTTP in the service process and keeps a six-hour pull cycle going.
 * execute runs executeTask, which skips non-UI requests inside the minimum interval and posts
 * pullCloudConfig to a background thread, then arms an AlarmManager broadcast. DelayTaskReceiver
 * catches that broadcast, repeats the throttled task and re-arms the alarm. The receiver and alarm
 * manager are set up only when the singleton is built in the service process.
 */
package com.ixvotec.cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.util.NativeInterfaceImpl;
import com.ixvotec.util.PackageUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.alvolor.helpers.PendingIntentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CloudConfigUpdater {
	/**
	 * 当前版本最小的云控更新间隔，单位毫秒
	 */
	public static final int MIN_UPDATE_INTERVAL_MS = 60000 * 60 * 6; 

	/**
	 * Only the context given to the first getInstance call is kept.
	 */
	private static volatile CloudConfigUpdater sInstance;
	private Context mContext;
	private DelayTaskReceiver mDelayTaskReceiver;
	static final String DELAY_TASK_ACTION = "tiles2_cloudconfig_delay_task_action";
	private PendingIntent mPi;
	private AlarmManager mAm;
	private static final String KEY_CLOUD_UPDATE_APP_VERSION = "key_cloud_update_app_version";

	/**
	 * In other processes mAm stays null, so delayStartTask may only run in the service process;
	 * execute checks this before calling it.
	 */
	private CloudConfigUpdater(Context context) {
		mContext = context;
		if (RuntimeCheck.IsServiceProcess()) {
			registerReceiver();
		}
	}

	public static CloudConfigUpdater getInstance(Context context) {
		if (sInstance == null) {
			synchronized (CloudConfigUpdater.class) {
				if (sInstance == null) {
					sInstance = new CloudConfigUpdater(context);
				}
			}
		}
		return sInstance;
	}

	private void registerReceiver() {
		if (mDelayTaskReceiver == null) {
			mDelayTaskReceiver = new DelayTaskReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(DELAY_TASK_ACTION);
			ContextCompat.registerReceiver(mContext, mDelayTaskReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (mAm == null) {
			mAm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		}
	}

	/**
	 * 开启延时任务
	 */
	private void delayStartTask() {
		Intent intent = new Intent();
		intent.setAction(DELAY_TASK_ACTION);
		intent.setPackage(mContext.getPackageName());
		// The same action, package and request code 0 each time yield the same PendingIntent, so
		// the cancel below drops any earlier alarm and at most one is pending.
		mPi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntentHelper.getMutability());
		mAm.cancel(mPi);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// RTC_WAKEUP is on wall-clock time. setAndAllowWhileIdle lets the alarm fire
			// during Doze on M and later. The delay is 60000*60*6 = 21,600,000 ms, which is 6
			// hours.
			mAm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MIN_UPDATE_INTERVAL_MS, mPi);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mAm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MIN_UPDATE_INTERVAL_MS, mPi);
		} else {
			mAm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MIN_UPDATE_INTERVAL_MS, mPi);
		}
	}

	public void destory() {
		unregisterDelayTaskReceiver();
		if (mAm != null && mPi != null) {
			mAm.cancel(mPi);
		}
	}

	private void unregisterDelayTaskReceiver() {
		if (mDelayTaskReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mDelayTaskReceiver);
		}
	}

	private void executeTask(final boolean fromUi) {
		// 判断更新时间是否在小于最小的云控更新间隔
		if (!fromUi) {
			// Non-UI requests are throttled. With no stored time (-1) the check passes; a pull 5 h
			// ago gives 18,000,000 < 21,600,000 ms and returns. UI requests skip this and leave
			// the stored time untouched.
			long lastPullTime = SharePreferenceHelper.getLong("last_pull_cloud_cfg_time_at_service", -1);
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastPullTime) < MIN_UPDATE_INTERVAL_MS) {
				Log.d("cfg", "service update cloud config interval is too short");
				return;
			}
			// Stored before the pull is posted, so a failed download, or one skipped for an empty
			// URL, still counts toward the interval.
			SharePreferenceHelper.setLong("last_pull_cloud_cfg_time_at_service", currentTime);
		}
		BackgroundThread.post(new Runnable() {

			@Override
			public void run() {
				pullCloudConfig();
			}
		});

	}

	/**
	 * 日常拉取云控配置
	 * Fetches the config (System property cloudConfig.url), stores it for CloudConfigGetter in every
	 * process and tells them all (CloudUpdateReceiver). A failed pull keeps the stored config.
	 */
	public void pullCloudConfig() {
		String url = System.getProperty("cloudConfig.url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = connection.getInputStream();
			String config;
			try {
				config = NativeInterfaceImpl.InputStreamTOString(in, "UTF-8");
			} finally {
				in.close();
			}
			// Parsing before the write means a body that is not a JSON object throws and leaves
			// the old file in place.
			JSONObject version = new JSONObject(config).optJSONObject(CloudConfigKey.SECTION_VERSION);
			// FileOutputStream truncates the file, so each good pull replaces the whole config.
			FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), CloudConfigGetter.CONFIG_FILE));
			try {
				out.write(config.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (version != null) {
				CloudConfigGetter.getInstance().setCloudVersion(version.optString(CloudConfigKey.SECTION_VERSION_VERION_KEY));
			}
			// Limited to this package; it triggers CloudUpdateReceiver, which copies values into
			// preferences and notifies native code.
			mContext.sendBroadcast(new Intent(CloudUpdateReceiver.CLOUD_CFG_UPDATE_ACTION).setPackage(mContext.getPackageName()));
		} catch (Exception e) {
			Log.d("cfg", "pull cloud config failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 强制更新云控配置
	 */
	public void forceExecute() {
		// Skips the interval check and the timestamp and does not re-arm the alarm. Outside the
		// service process it goes through CloudConfigGetter, which forwards to the IPC invoker.
		if (RuntimeCheck.IsServiceProcess()) {
			BackgroundThread.post(new Runnable() {

				@Override
				public void run() {
					pullCloudConfig();
				}
			});
		} else {
			CloudConfigGetter.getInstance().forceRefreshData(mContext);
		}
	}

	// 保存更新云控的应用版本
	public void saveCloudUpdateAppVersion() {
		// An empty version leaves any previously saved value unchanged.
		String version = PackageUtil.getAppVersion(mContext);
		// version can not be empty
		if (!TextUtils.isEmpty(version)) {
			SharePreferenceHelper.setString(KEY_CLOUD_UPDATE_APP_VERSION, version);
		}
	}

	public void execute(boolean fromUi) {
		// Does nothing outside the service process.
		if (RuntimeCheck.IsServiceProcess()) {
			executeTask(fromUi);
			// 开启延时任务
			delayStartTask();
		}
	}

	/**
	 * Each alarm broadcast runs the throttled task and arms the next alarm, so the cycle continues
	 * until destory cancels it.
	 */
	class DelayTaskReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (DELAY_TASK_ACTION.equals(intent.getAction())) {
					executeTask(false);
					delayStartTask();
				}
			}
		}
	}
}
