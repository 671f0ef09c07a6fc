/*
 * Broadcast receiver that, on each connectivity change, reads the currently active network from
 * ConnectivityManager and hands it to the listener given at construction.
 */
package com.cynovik.networkutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    public static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private NetworkChangeListener listener;

    public NetworkChangeReceiver(NetworkChangeListener listener)
    {
        this.listener = listener;
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, and that null is passed to the listener unchanged.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // With a null listener the broadcast is read and then ignored.
        if (listener != null)
        {
            listener.onNetworkChanged(info);
        }
    }

    public interface NetworkChangeListener
    {
        void onNetworkChanged(NetworkInfo networkInfo);
    }
}
