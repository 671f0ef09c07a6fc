/*
 * Checks that a connectivity broadcast becomes an event_network_state_changed event, and that
 * events logged while there is no active network are held, then uploaded once the network returns.
 * The listener field appends each event's state to the list. tearDown removes the listener from
 * EagerEventDispatcher before finishing the launch, so later tests do not add to this list.
 */
package com.cynovik.networkutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alvolor.shared.analytics.KaPhoenix;
import com.cynovik.event.EagerEventDispatcher;
import com.cynovik.event.EventListener;
import com.miterix.PhoenixLaunch;
import com.miterix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    private final List<NetworkInfo.State> states = new ArrayList<>();
    private final EventListener<EventNetworkStateChanged> listener = event -> states.add(event.getState());

    @After
    public void tearDown() {
        EagerEventDispatcher.removeListener(R.string.event_network_state_changed, listener);
        PhoenixLaunch.finish();
    }

    @Test
    public void connectivityChangeIsBroadcastAndHoldsUploadsWhileOffline() throws Exception {
        PhoenixLaunch.launch();
        EagerEventDispatcher.addListener(R.string.event_network_state_changed, listener);
        ConnectivityManager connectivity = (ConnectivityManager) PhoenixLaunch.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored after the offline phase.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        KaPhoenix.logEvent("offline", new HashMap<>(), new HashMap<>());
        // With no active network, no named log may reach the server within 7 s.
        assertNull(PhoenixLaunch.server.awaitLog(l -> l.has("name"), 7000));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast announces the restored network, and idling the main looper delivers it, so
        // the list must hold exactly one CONNECTED state when it is checked.
        PhoenixLaunch.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(NetworkInfo.State.CONNECTED), states);
        // The event logged while offline must then be uploaded within 15 s.
        assertNotNull(PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals("offline"), 15000));
    }
}
