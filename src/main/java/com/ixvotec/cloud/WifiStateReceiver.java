/*
 * Triggers a cloud config refresh when Wi-Fi connects. initWifiReceiver registers the receiver on
 * the app context. Each later connected-state broadcast schedules refreshData with fromUi false
 * one second later, and the service process throttles that to one pull per interval.
 */
package com.ixvotec.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixvotec.tile2.GameApp;

/**
 * Wifi状态的监听接收器
 */
public class WifiStateReceiver {
	private static volatile WifiStateReceiver sInstance;
	/**
	 * Skips the first delivery, which for this sticky action reports the current state at
	 * registration rather than a change.
	 */
	private boolean mIgnoreFirstNotify = true;
	// 注册 wifi 状态的接收
	private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 第一次通知不处理
			if (mIgnoreFirstNotify) {
				mIgnoreFirstNotify = false;
				return;
			}
			WifiManager wifiManager = (WifiManager) GameApp.mContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return;
			}
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only a connected Wi-Fi state triggers a refresh; disconnects and intermediate
				// states are ignored.
				if (wifiInfo != null && wifiInfo.isConnected()) { // wifi已经连接上了
					// 延迟1s
					GameApp.getInstance().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 触发更新
							CloudConfigGetter.getInstance().refreshData(GameApp.mContext, false);
						}
					}, 1000);
				}
			}
		}
	};

	public static WifiStateReceiver getInstance() {
		if (sInstance == null) {
			synchronized (WifiStateReceiver.class) {
				if (sInstance == null) {
					sInstance = new WifiStateReceiver();
				}
			}
		}
		return sInstance;
	}

	public void initWifiReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		GameApp.mContext.registerReceiver(mWifiStateReceiver, filter);
	}

}
