/*
 * Tracks the device's network type and notifies registered listeners when it changes. It also
 * sizes a shared download buffer to match the connection. onReceive classifies the active
 * connection through getNetworkState, and only receivers created with REGIST_TYPE_APP pass that
 * result on to notifyNetTypeChanged. That method updates buffer_size, and, if the type differs
 * from APP_NETTYPE, stores the new type and calls every listener. initNetType seeds APP_NETTYPE
 * without notifying anyone, so listeners hear only about later changes.
 */
package com.ixvotec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 网络变化监听
 */
public class ConnectionChangedReceiver extends BroadcastReceiver{
	/**
	 * Shared download buffer size in bytes: 100K on Wi-Fi, 30K on 3G or other mobile, 5K on 2G. It
	 * keeps its previous value when no network is known.
	 */
	public static int buffer_size = 1024;
	private static ArrayList networkListeners= new ArrayList();
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_2G = 1;
	public static final int NETWORK_TYPE_3G = 2;
	public static final int NETWORK_TYPE_WIFI = 3;
	public static final int NETWORK_TYPE_NONE = 4;
	public static final int REGIST_TYPE_APP=0;
	public static final int REGIST_TYPE_PC_CONN=1;
	public static int APP_NETTYPE = NETWORK_TYPE_NONE;
	private static int lastNetType = NETWORK_TYPE_NONE;
	private int registType = REGIST_TYPE_APP;

	public ConnectionChangedReceiver(){}

	/**
	 * A type other than the two REGIST_TYPE constants is ignored, and the receiver stays
	 * REGIST_TYPE_APP.
	 */
	public ConnectionChangedReceiver(int type)
	{
		if ((REGIST_TYPE_APP == type) || (REGIST_TYPE_PC_CONN == type ))
		{
			registType = type;
		}
	}

	/**
	 * Listeners are called while the class lock is held, so a listener that calls register or
	 * unregister from this callback on the same thread re-enters the lock instead of blocking.
	 */
	private static synchronized void notifyNetTypeChanged(int netType)
	{
		switch (netType)
		{
		case NETWORK_TYPE_WIFI:
			buffer_size = 102400; // 100K
			break;
		case NETWORK_TYPE_3G:
			buffer_size = 30720; // 30K
			break;
		case NETWORK_TYPE_2G:
			buffer_size = 5120;
			break;
		default:
			break;
		}

		//完成网络的通知或wifi状态的处理
		if (netType != APP_NETTYPE)
		{
			APP_NETTYPE = netType;
			Iterator iter=networkListeners.iterator();
			while(iter.hasNext())
			{
				NetworkListener nl=(NetworkListener)iter.next();
				nl.NetworkChangeNotify(netType);
			}
		}
	}

	/**
	 * With no active network the previous buffer_size is returned unchanged. Any non-Wi-Fi
	 * connection that is not 2G is sized as 3G.
	 */
	public static int getDownloadBufferSize(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		if (networkinfo != null)
		{
			if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				// wifi
				buffer_size = 100 * 1024; // 100K
			}
			else if (isMobile2G(networkinfo.getSubtype()))
			{
				// 2g网络
				buffer_size = 5 * 1024;
			}
			else
			{
				// 3g网络
				buffer_size = 30 * 1024; // 30K
			}
		}
		return buffer_size;
	}

	/**
	 * A Wi-Fi connection that NetUtil.isWiFiActive does not confirm is reported as
	 * NETWORK_TYPE_NONE. Any exception leaves the result at NETWORK_TYPE_UNKNOWN.
	 */
	public static int getNetworkState(Context context)
	{
		if(context == null)
		return NETWORK_TYPE_UNKNOWN;

		int nettype = NETWORK_TYPE_UNKNOWN;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();

			if (networkinfo == null || !networkinfo.isConnected())
			{
				nettype = NETWORK_TYPE_NONE;
			}
			else if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                nettype = NetUtil.isWiFiActive(context) ? NETWORK_TYPE_WIFI : NETWORK_TYPE_NONE;
            }
			else if (isMobile2G(networkinfo.getSubtype()))
				nettype = NETWORK_TYPE_2G;
			else
				nettype = NETWORK_TYPE_3G;
		} catch (Exception e) {
		}
		return nettype;
	}

	public static void initNetType(Context context)
	{
		final int netType = getNetworkState(context.getApplicationContext());
		if (netType != APP_NETTYPE)
			APP_NETTYPE = netType;
	}

	/**
	 * GPRS, EDGE and 1xRTT count as 2G; every other subtype is treated as 3G by the callers.
	 */
	public static boolean isMobile2G(int networktype) {
		return (networktype == TelephonyManager.NETWORK_TYPE_GPRS) || (networktype == TelephonyManager.NETWORK_TYPE_EDGE)
				|| (networktype == TelephonyManager.NETWORK_TYPE_1xRTT);
	}

	/**
	 * Each listener is stored at most once.
	 */
	public static synchronized void registerNetworkListener(NetworkListener networklistener)
	{
		if(!networkListeners.contains(networklistener))
			networkListeners.add(networklistener);
	}

	public static synchronized void unregisterNetworkListener(NetworkListener networkListener)
	{
		if(networkListeners.contains(networkListener))
			networkListeners.remove(networkListener);
	}

	public interface NetworkListener
	{
		public void NetworkChangeNotify(int networkType);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			int networkstate = getNetworkState(context);
			if (REGIST_TYPE_APP == registType)
			{
				notifyNetTypeChanged(networkstate);
			}
		}catch(Exception e){
			CMLog.error("ConnectionChangedReceiver", e.getMessage());
		}
	}
}
