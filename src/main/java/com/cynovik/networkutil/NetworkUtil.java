/*
 * Process-wide singleton that watches connectivity broadcasts and republishes them as
 * EventNetworkStateChanged events on EagerEventDispatcher. initialize must run first: it stores
 * the context, creates a receiver wired back to this instance and registers it. The registered
 * flag makes repeated register and unregister calls do nothing and silences callbacks after
 * unregister.
 */
package com.cynovik.networkutil;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynovik.event.EagerEventDispatcher;

@SuppressWarnings("unused")
public class NetworkUtil implements NetworkChangeReceiver.NetworkChangeListener
{
    private static NetworkUtil instance;
    private Context context;
    private NetworkChangeReceiver receiver;
    private boolean registered = false;

    public static NetworkUtil getInstance()
    {
        return instance;
    }

    /**
     * Later calls return early, so the first context passed is the one kept.
     */
    public static void initialize(Context context)
    {
        if (instance != null)
        {
            return;
        }

        instance = new NetworkUtil();
        instance.context = context;
        instance.receiver = new NetworkChangeReceiver(instance);
        instance.register();
    }

    /**
     * Requires initialize to have run, since it reads the stored instance.
     */
    public static boolean isNetworkAvailable()
    {
        if (instance.context == null)
        {
            return false;
        }

        return isNetworkAvailable(instance.context);
    }

    @Override public void onNetworkChanged(NetworkInfo networkInfo)
    {
        if (!registered)
        {
            return;
        }

        // A null active network, as when no connection exists, produces no event.
        if (networkInfo != null)
        {
            EagerEventDispatcher.dispatch(new EventNetworkStateChanged(null, networkInfo.getState()));
        }
    }

    public void register()
    {
        if (registered)
        {
            return;
        }

        IntentFilter filter = new IntentFilter(NetworkChangeReceiver.ACTION);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void unregister()
    {
        if (!registered)
        {
            return;
        }

        try
        {
            context.unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            // The receiver was not registered
        }

        // Reset even when unregisterReceiver threw an Exception, so the flag ends false either
        // way.
        registered = false;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and isConnected reports true.
        return info != null && info.isConnected();
    }
}
