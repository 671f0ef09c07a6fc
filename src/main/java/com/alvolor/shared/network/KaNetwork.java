/*
 * Forwards changes of the system default network to native code by registering one shared
 * KaNetworkCallback with a lazily cached ConnectivityManager. init must be called once before
 * kill, since the same callback instance is registered and later unregistered.
 */
package com.alvolor.shared.network;

import android.content.Context;
import android.net.ConnectivityManager;

import dev.norvanex.lib.NorvanexActivity;

public class KaNetwork {
    private static final KaNetworkCallback networkCallback = new KaNetworkCallback();
    private static ConnectivityManager connectivityManager;

    public static native void onNetworkChanged(boolean isConnected);

    private static ConnectivityManager getConnectivityManager()
    {
        Context context = NorvanexActivity.getContext();
        // The system service is looked up only once; later calls reuse the cached instance.
        if(connectivityManager == null)
            connectivityManager = context.getSystemService(ConnectivityManager.class);
        return connectivityManager;
    }

    private static void registerNetworkCallback()
    {
        ConnectivityManager connectivityManager = getConnectivityManager();
        if(connectivityManager != null)
        {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }

    private static void unregisterNetworkCallback()
    {
        ConnectivityManager connectivityManager = getConnectivityManager();
        if(connectivityManager != null)
        {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    public static void init()
    {
        registerNetworkCallback();
    }

    /**
     * Unregisters the callback registered by init; Android rejects unregistering a callback that
     * was never registered.
     */
    public static void kill()
    {
        unregisterNetworkCallback();
    }
}
