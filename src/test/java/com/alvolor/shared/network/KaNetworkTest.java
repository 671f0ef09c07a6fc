/*
 * Checks that KaNetwork forwards default network changes to the engine and unregisters on kill.
 * The native onNetworkChanged is shadowed to record each reported state in order.
 */
package com.alvolor.shared.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaNetworkTest.Engine.class)
public class KaNetworkTest {

    @Implements(KaNetwork.class)
    public static class Engine {
        /**
         * One entry per report, true for connected, in the order the callbacks delivered them.
         */
        static final List<Boolean> changes = new ArrayList<>();

        @Implementation
        protected static void onNetworkChanged(boolean isConnected) {
            changes.add(isConnected);
        }
    }

    @Test
    public void reportsDefaultNetworkAvailableAndLost() {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);

        // init must come after an activity exists, since the callbacks are read back from that
        // activity's ConnectivityManager.
        KaNetwork.init();
        Network network = ShadowNetwork.newInstance(1);
        // Fires available and then lost on each registered callback, expecting one true and one
        // false in all.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onLost(network);
        }
        KaNetwork.kill();

        assertEquals(List.of(true, false), Engine.changes);
        // After kill, no callback may stay registered with the manager.
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
