/*
 * Event carrying a network connection state; its id, a string resource id, is the key listeners
 * must register under to receive it.
 */
package com.cynovik.networkutil;

import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.sharedlibs.event.Event;
import com.miterix.R;

public class EventNetworkStateChanged extends Event
{
    private NetworkInfo.State state;

    public EventNetworkStateChanged(@Nullable Object source, @NonNull NetworkInfo.State state)
    {
        // The state goes to the Event constructor and is also kept here for getState.
        super(source, state);
        this.state = state;
    }

    @NonNull
    @Override
    public int getId()
    {
        return R.string.event_network_state_changed;
    }

    public NetworkInfo.State getState()
    {
        return state;
    }
}
