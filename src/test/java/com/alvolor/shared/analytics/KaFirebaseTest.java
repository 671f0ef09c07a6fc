/*
 * Checks that the Firebase wrapper forwards a custom event with its bundle unchanged. It also
 * checks that a mediation impression becomes Firebase's ad impression event, with platform,
 * source, format, unit name, value and USD as the currency. The FirebaseAnalytics instance used
 * here keeps an events list that the test reads directly.
 */
package com.alvolor.shared.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KaFirebaseTest {

    @Test
    public void logsEventsAndAdRevenueInUsd() {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        // Cleared before initialize so that indexes 0 and 1 hold this test's two events.
        FirebaseAnalytics.getInstance(activity).events.clear();
        KaFirebase.initialize();
        Bundle params = new Bundle();
        params.putString("song", "Canon");
        KaFirebase.logEvent("level_end", params);
        // The arguments map in order to platform, source, format, unit name and value.
        KaFirebase.logAdImpressionMediation("applovin", "admob", "rewarded", "reward_1", 0.012);

        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).events;
        assertEquals("level_end", events.get(0).first);
        assertEquals("Canon", events.get(0).second.getString("song"));
        Pair<String, Bundle> impression = events.get(1);
        assertEquals(FirebaseAnalytics.Event.AD_IMPRESSION, impression.first);
        assertEquals("applovin", impression.second.getString(FirebaseAnalytics.Param.AD_PLATFORM));
        assertEquals("admob", impression.second.getString(FirebaseAnalytics.Param.AD_SOURCE));
        assertEquals("rewarded", impression.second.getString(FirebaseAnalytics.Param.AD_FORMAT));
        assertEquals("reward_1", impression.second.getString(FirebaseAnalytics.Param.AD_UNIT_NAME));
        // A zero delta requires the value to pass through as the exact same double.
        assertEquals(0.012, impression.second.getDouble(FirebaseAnalytics.Param.VALUE), 0);
        assertEquals("USD", impression.second.getString(FirebaseAnalytics.Param.CURRENCY));
    }
}
