/*
 * Checks that KaAnalytics routes events only to networks that a call allows and that still have
 * consent. It also checks that the KaAnalyticsManager bridge methods reach the Phoenix, Firebase
 * and Tenjin networks set up at application start. Delivery happens on the analytics thread, so
 * drain queues a marker event for Firebase and blocks until that marker's metrics are read.
 * Firebase events are read back from the FirebaseAnalytics instance's events list, which each test
 * clears first.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork.KaFirebaseAnalyticsNetwork;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.miterix.PhoenixLaunch;
import com.tenjin.android.TenjinSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KaAnalyticsTest {

    /**
     * Builds an event with a single metrics pair, for example ("Song_Start", "song", "Canon").
     */
    private static KaEvent event(String name, String key, String value) {
        KaEvent event = new KaEvent();
        event.evntName = name;
        HashMap<String, String> data = new HashMap<>();
        data.put(key, value);
        event.setMetricsData(data);
        return event;
    }

    /** Waits until the analytics thread has handed on what was queued before. */
    private static void drain(KaAnalytics analytics) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The marker counts the latch down when a network reads its metrics. Queued after the
        // earlier events, it shows they were handed on, provided the analytics thread keeps queue
        // order. await gives up after 10 s without failing the test.
        KaEvent marker = new KaEvent() {
            @Override
            public HashMap getMetricsData() {
                done.countDown();
                return new HashMap();
            }
        };
        marker.evntName = "marker";
        analytics.logEventWithAllowedNetworks(marker, KaAnalyticsNetworkType.ANALYTICS_NETWORK_FIREBASE);
        done.await(10, TimeUnit.SECONDS);
    }

    /** GameApp loads the networks; the old Phoenix network logs through the one PhoenixCloud. */
    @Test
    public void bridgeEventsReachEachNetworkGameAppLoaded() throws Exception {
        // Paired with finish in the finally block, so the launch is undone even when an assertion
        // fails.
        PhoenixLaunch.launch();
        try {
            FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
            firebase.events.clear();
            KaAnalyticsManager manager = KaAnalyticsManager.sharedInstance();
            // The Phoenix and Firebase bridge methods take metrics as a JSON string; the Tenjin
            // method takes only an event name.
            manager.LogPhoenixEvent("Song_Start", "{\"song\":\"Canon\"}");
            manager.LogFirebaseEvent("Song_End", "{\"score\":\"120\"}");
            manager.LogTenjinEvent("Level_Up");
            drain(KaAnalytics.getSharedInstance());

            // Waits up to 15000 ms for the Phoenix server to receive a log named Song_Start, then
            // reads the song from its custom object.
            JsonObject logged = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals("Song_Start"), 15000);
            assertEquals("Canon", logged.getAsJsonObject("custom").get("song").getAsString());
            assertTrue(firebase.events.stream().anyMatch(e -> e.first.equals("Song_End") && "120".equals(e.second.getString("score"))));
            assertTrue(TenjinSDK.getInstance(RuntimeEnvironment.getApplication(), "YOUR_TENJIN_API_KEY").sent.toString().contains("Level_Up"));
        } finally {
            PhoenixLaunch.finish();
        }
    }

    @Test
    public void eventsReachOnlyTheAllowedConsentingNetworks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
        firebase.events.clear();
        // Built with null config data, this is the only network loaded into the new KaAnalytics.
        KaFirebaseAnalyticsNetwork firebaseNetwork = new KaFirebaseAnalyticsNetwork(new KaAnalyticsNetworkConfigData(null), context);
        KaAnalytics analytics = new KaAnalytics();
        ArrayList<KaAnalyticsNetwork> networks = new ArrayList<>();
        networks.add(firebaseNetwork);
        analytics.loadAllNetworksFromAnalyticsNetworksArray(networks);

        // TENJIN_FIREBASE includes Firebase, so Song_Start reaches the loaded network. TENJIN
        // alone does not, so Tenjin_Only must be dropped.
        analytics.logEventWithAllowedNetworks(event("Song_Start", "song", "Canon"), KaAnalyticsNetworkType.ANALYTICS_NETWORK_TENJIN_FIREBASE);
        analytics.logEventWithAllowedNetworks(event("Tenjin_Only", "k", "v"), KaAnalyticsNetworkType.ANALYTICS_NETWORK_TENJIN);
        drain(analytics);
        // After consent is withdrawn, the Firebase-only No_Consent event must not be logged.
        firebaseNetwork.updateUserDidProvideConsent(false);
        analytics.logEventWithAllowedNetworks(event("No_Consent", "k", "v"), KaAnalyticsNetworkType.ANALYTICS_NETWORK_FIREBASE);
        drain(analytics);

        List<Pair<String, Bundle>> events = new ArrayList<>(firebase.events);
        // drain's markers also reach Firebase, so they are removed before counting, which leaves
        // only Song_Start.
        events.removeIf(e -> e.first.equals("marker"));
        assertEquals(1, events.size());
        assertEquals("Song_Start", events.get(0).first);
        assertEquals("Canon", events.get(0).second.getString("song"));
    }
}
