/*
 * Tracks what kind of network connection the device has and broadcasts changes to registered
 * listeners. getInstance creates one shared object, and that object registers a
 * ConnectivityManager callback. The callback classifies each network as Wi-Fi, mobile, unknown or
 * unreachable and passes the code to notifyNetworkChanged. That method stores the last code in a
 * static field and calls every listener only when the code has changed, so repeated identical
 * reports are dropped. The listener list and the last code are static, shared by all callers, and
 * accessed under the class lock.
 */
package com.ixvotec.tile2.ui.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionChangedNetStatReceiver {
	public static final int NETWORK_TYPE_NONE = 0;
	public static final int NETWORK_TYPE_MOBILE = 1;
	public static final int NETWORK_TYPE_WIFI = 2;
	public static final int NETWORK_TYPE_UNREACHABLE = 3;
	public static final int NETWORK_TYPE_UNKNOWN = 4;
	private static ConnectionChangedNetStatReceiver instance;
	/**
	 * Holds the NetworkListener objects added through registerNetworkListener, with no duplicates;
	 * notifyNetworkChanged casts each entry back to NetworkListener.
	 */
	private static List listeners = new ArrayList<>();
	/**
	 * Starts at 0, which equals NETWORK_TYPE_NONE, so a first report of NONE notifies no one.
	 */
	private static int networkType;
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	private Context context;

	private ConnectionChangedNetStatReceiver(Context context) {
		// The singleton keeps the application context rather than the caller's own context, such
		// as an Activity.
		this.context = context.getApplicationContext();
		registerCallback();
	}

	static void updateNetworkType(int i) {
		notifyNetworkChanged(i);
	}

	private static synchronized void notifyNetworkChanged(int newType) {
		// Listeners run under the class lock while the list is being iterated, so registering or
		// unregistering from inside NetworkChangeNotify would change the list during the loop.
		if (newType != networkType) {
			networkType = newType;
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				NetworkListener networkListener = (NetworkListener) it.next();
				networkListener.NetworkChangeNotify(newType);
			}
		}
	}

	private void registerCallback() {
		connectivityManager = (ConnectivityManager) this.context
				.getSystemService("connectivity");
		// The request filters by the given transport and capability codes; the callback then sorts
		// each matching network by its actual capabilities.
		NetworkRequest networkRequest = new NetworkRequest.Builder()
				.addTransportType(1).addTransportType(0)
				.addCapability(12).build();
		NetworkCallback networkCallback = this.networkCallback = new NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				Log.d("NetStatReceiver", "Network available, checking connectivity...");

				// Reports the type from the network's current capabilities; onCapabilitiesChanged
				// keeps it up to date afterwards.
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
				// getNetworkCapabilities can return null for a network that is already gone, and
				// in that case nothing is reported here.
				if (capabilities != null) {
					onCapabilitiesChanged(network, capabilities);
				}
			}

			@Override
			public void onCapabilitiesChanged(Network network,
					NetworkCapabilities networkCapabilities) {
				// Network can connect internet.
				if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
					if (networkCapabilities
							.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						Log.d("NetStatReceiver","Network type: Wi-Fi connected");
						updateNetworkType(NETWORK_TYPE_WIFI);
					} else if (networkCapabilities
							.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						Log.d("NetStatReceiver",
										"Network type: Mobile data (4G/5G) connected");
						updateNetworkType(NETWORK_TYPE_MOBILE);
					} else {
						Log.d("NetStatReceiver",
										"Unknown type of network connection");
						updateNetworkType(NETWORK_TYPE_UNKNOWN);
					}
				} else {
					Log.d("NetStatReceiver",
									"Network connected but no internet access");
					updateNetworkType(NETWORK_TYPE_UNREACHABLE);
				}
			}

			@Override
			public void onLost(Network network) {
				// Before reporting the device as unreachable, this looks for another network that
				// has internet over Wi-Fi or cellular and reports that network's type instead; for
				// example, losing Wi-Fi while mobile data is up yields NETWORK_TYPE_MOBILE.
				for (Network other : connectivityManager.getAllNetworks()) {
					NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(other);
					if (!other.equals(network) && capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							&& (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
						onCapabilitiesChanged(other, capabilities);
						return;
					}
				}
				Log.d("NetStatReceiver", "Network lost, marking as unreachable");
				updateNetworkType(NETWORK_TYPE_UNREACHABLE);
			}
		};
		connectivityManager.registerNetworkCallback(networkRequest,
				networkCallback);
	}

	/**
	 * Only the context from the first call is used; later calls return the same instance whatever
	 * context they pass.
	 */
	public static synchronized ConnectionChangedNetStatReceiver getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectionChangedNetStatReceiver(context);
		}
		return instance;
	}

	public static synchronized void registerNetworkListener(NetworkListener networkListener) {
		// Adding a listener that is already present does nothing, so each listener is called at
		// most once per change.
		if (listeners.contains(networkListener)) {
		} else {
			listeners.add(networkListener);
		}
	}

	public static synchronized void unregisterNetworkListener(NetworkListener networkListener) {
		listeners.remove(networkListener);
	}

	/**
	 * Stops system callbacks for this instance, but the static instance stays set, so a later
	 * getInstance returns it without registering the callback again.
	 */
	public void unregisterNetworkCallback() {
		if (this.connectivityManager != null
				&& this.networkCallback != null) {
			connectivityManager
					.unregisterNetworkCallback(networkCallback);
		}
	}

	public interface NetworkListener {
		void NetworkChangeNotify(int type);
	}
}
