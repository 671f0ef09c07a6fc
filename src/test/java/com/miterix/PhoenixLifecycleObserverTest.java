/*
 * Drives the process lifecycle through foreground and background transitions and checks the
 * session logs the server receives: type "s" for a start and "c" for a close, each matched by
 * session_uuid. The first test covers stitching within the grace interval, a new session once the
 * interval has passed, and a forced turnover. The second covers a start followed by a stop before
 * initialization.
 */
package com.miterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.KoreTimeUnit;
import com.google.gson.JsonObject;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoenixLifecycleObserverTest {

    @After
    public void tearDown() {
        PhoenixLaunch.finish();
    }

    /**
     * Returns the first log of the given type for the given session within 15 seconds; if it never
     * arrives, the failure message names both.
     */
    private static JsonObject awaitSessionLog(String type, String sessionId) throws InterruptedException {
        JsonObject log = PhoenixLaunch.server.awaitLog(l -> l.get("type").getAsString().equals(type)
                && l.get("session_uuid").getAsString().equals(sessionId), 15000);
        assertNotNull(type + " " + sessionId, log);
        return log;
    }

    @Test
    public void foregroundStartsSessionBackgroundPastGraceClosesItTurnoverRotates() throws Exception {
        PhoenixLaunch.launch();
        String first = PhoenixCloud.getThisSession().ID;
        JsonObject start = awaitSessionLog("s", first);
        assertTrue(start.get("first_session_today").getAsBoolean());

        // Within the grace interval a return to the foreground stitches the same session.
        PhoenixLaunch.background();
        PhoenixLaunch.foreground();
        assertEquals(first, PhoenixCloud.getThisSession().ID);

        // A 1 ms grace interval combined with the 20 ms sleep in the background below makes the
        // next foreground open a new session rather than stitch the old one.
        PhoenixCloud.graceInterval = new KoreTimeUnit(1, TimeUnit.MILLISECONDS);
        PhoenixLaunch.background();
        Thread.sleep(20);
        PhoenixLaunch.foreground();
        String second = PhoenixCloud.getThisSession().ID;
        assertNotEquals(first, second);
        assertTrue(awaitSessionLog("c", first).has("total_session_sec"));
        JsonObject next = awaitSessionLog("s", second);
        // The new start log carries the previous start in seconds while session_started is in
        // milliseconds, hence the division by 1000; for example 1700000000123 becomes 1700000000.
        assertEquals(start.get("session_started").getAsLong() / 1000, next.get("last_session_started").getAsLong());
        assertEquals(first, PhoenixCloud.getLastSession().ID);

        // Turnover closes the current session and opens a new one without any lifecycle change;
        // awaitIdle waits for that work on PhoenixThread before the new ID is read.
        PhoenixCloud.turnoverSession();
        PhoenixLaunch.awaitIdle();
        String third = PhoenixCloud.getThisSession().ID;
        assertNotEquals(second, third);
        awaitSessionLog("c", second);
        awaitSessionLog("s", third);
    }

    @Test
    public void aStopBetweenTwoStartsBeforeInitLeavesTheSessionInTheForeground() throws Exception {
        // Registers the observer and sends ON_START then ON_STOP before KaPhoenix.initialize;
        // launch then sends ON_START again, and a start log must still appear for the current
        // session.
        PhoenixLaunch.launch(() -> {
            // The app comes to the front and leaves before the engine initializes; launch brings it back.
            PhoenixLifecycleObserver.register(PhoenixLaunch.app);
            LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        });
        awaitSessionLog("s", PhoenixCloud.getThisSession().ID);
    }
}
