/*
 * Reacts in each process to the update broadcast that CloudConfigUpdater sends after a successful
 * pull. The constructor registers the singleton, so getInstance must run in every process that
 * should react. onReceive rereads values through CloudConfigGetter. The service process copies
 * selected values into shared preferences, notifies NativeUtil and posts notification and image
 * work to a background thread. The UI process stores the UnityAds cache count, preloads app cards
 * and queues a native update notice.
 */
package com.ixvotec.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.ixvotec.appRecom.AppCardHelper;
import com.ixvotec.messagebox.MsgBoxImageUtils;
import com.ixvotec.notification.NotificationUtil;
import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.CNodeHandler;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;

import java.util.List;

public class CloudUpdateReceiver extends BroadcastReceiver {
	final static String CLOUD_CFG_UPDATE_ACTION = "com.ixvotec.activesdk.cloud_cfg.update";
	private static volatile CloudUpdateReceiver sInstance;
	private static final int MSG_GET_CLOUD_VERSION = 0;
	private static final int MSG_CHANGE_SDK = 1;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private CloudUpdateReceiver(Context context) {
		// Not exported, so only broadcasts from this app are delivered.
		ContextCompat.registerReceiver(context, this, new IntentFilter(CLOUD_CFG_UPDATE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public static CloudUpdateReceiver getInstance(Context context) {
		if (sInstance == null) {
			synchronized (CloudUpdateReceiver.class) {
				if (sInstance == null) {
					sInstance = new CloudUpdateReceiver(context);
				}
			}
		}
		return sInstance;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		RuntimeCheck.init(context);

		if (RuntimeCheck.IsServiceProcess()) {
			mHandler.sendEmptyMessage(MSG_GET_CLOUD_VERSION);

			// 保存Android SDK是否后置加载标记
			SharePreferenceHelper.setBoolean("key_android_sdk_later_load", CloudConfigGetter.getInstance().getBooleanValue(
							CloudConfigKey.FUNCTION_TYPE, CloudConfigKey.SECTION_COMMON,
							CloudConfigKey.CLOUD_ANDROID_SDK_LATER_LOAD, false));

			// 获取广告拦截配置
			List<String> interceptionList = CloudConfigGetter.getInstance().getDatas(
					CloudConfigKey.FUNCTION_TYPE, CloudConfigKey.SECTION_AD_INTERCEPTION);
			// Only the first list entry is kept; an empty or missing section leaves the previously
			// stored value as it was.
			if (interceptionList.size() >= 1) {
				String interceptionValue = interceptionList.get(0);
				CMLog.info("ly", "AD_INTERCEPTION = " + interceptionValue);
				SharePreferenceHelper.setString("key_ad_interception", interceptionValue);
			}

			// 获取新广告平台配置
			List<String> adNewList = CloudConfigGetter.getInstance().getDatas(CloudConfigKey.FUNCTION_TYPE,
					CloudConfigKey.SECTION_AD_NEW);
			// The same rule applies to SECTION_AD_NEW, stored under key_ad_new.
			if (adNewList.size() >= 1) {
				String interceptionValue = adNewList.get(0);
				CMLog.info("ly", "ad_new = " + interceptionValue);
				SharePreferenceHelper.setString("key_ad_new", interceptionValue);
			}

			// 通知NativeUtil更新
			NativeUtil.notifyCloudDataChanged();
		}

		// unityads强制预缓存视频个数
		int unityAdsForceCacheVideoNum = CloudConfigGetter.getInstance().getIntValue(CloudConfigKey.FUNCTION_TYPE,
				CloudConfigKey.SECTION_COMMON, CloudConfigKey.CLOUD_KEY_UNITYADS_FORCE_CACHE_NUM, 0);

		// Read in every process but stored only in the UI process; a missing key stores 0.
		if (RuntimeCheck.IsUIProcess()) {
			SharePreferenceHelper.setInt("key_unityads_force_cache_num", unityAdsForceCacheVideoNum);
		}

		// 检查是否需要显示通知
		if (RuntimeCheck.IsServiceProcess()) {
			// A registered receiver runs on the main thread, so the notification check and image
			// loading are posted to the background thread.
			BackgroundThread.post(new Runnable() {
				@Override
				public void run() {
					NotificationUtil.checkAndShowNotification(context);
					MsgBoxImageUtils.loadMsgImage();
				}
			});

		}

		if (RuntimeCheck.IsUIProcess()) {
			// 预加载应用卡片数据
			AppCardHelper.getInstance().preloadAppCardData();

			// Queued through CNodeHandler instead of calling NativeUtil directly from onReceive.
			CNodeHandler.addTask(new CNodeHandler.HandleTask() {
				@Override
				public void execute() {
					// 通知Native云控已更新
					NativeUtil.cloudUpdateNotify();
				}
			});
		}
	}
}
