/*
 * Reports the default network becoming available as connected (true) and being lost as
 * disconnected (false) to the native onNetworkChanged hook in KaNetwork.
 */
package com.alvolor.shared.network;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

public class KaNetworkCallback extends ConnectivityManager.NetworkCallback{
    public KaNetworkCallback()
    {
        super();
    }

    @Override
    public void onAvailable(@NonNull Network network)
    {
        super.onAvailable(network);
        KaNetwork.onNetworkChanged(true);
    }

    @Override
    public void onLost(@NonNull Network network)
    {
        super.onLost(network);
        KaNetwork.onNetworkChanged(false);
    }
}
