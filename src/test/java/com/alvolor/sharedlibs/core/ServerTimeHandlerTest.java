/*
 * Checks ServerTimeHandler against a local PlatformServer whose address replaces Service.baseUrl;
 * stopServer restores it after each test. The first test waits for one timestamp-updated event and
 * compares currentTime with the local clock in seconds. The second test puts a fresh handler into
 * EagerServerTimeHandler's static field and lets its first request fail while the server is down.
 * It then builds AppActivity and expects the time to be fetched at that point.
 */
package com.alvolor.sharedlibs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.sharedlibs.service.Service;
import com.cynovik.event.EagerEventDispatcher;
import com.cynovik.event.EventListener;
import com.ixvotec.tiles2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import dev.norvanex.app.AppActivity;

import localserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeHandlerTest {

    private final PlatformServer server = new PlatformServer();
    /**
     * Captured when the test object is built, so stopServer can put back the URL that the tests
     * overwrite.
     */
    private final String defaultBase = Service.baseUrl;

    @After
    public void stopServer() {
        Service.baseUrl = defaultBase;
        server.stop();
    }

    @Test
    public void fetchesServerTimeAndRaisesTheTimestampEvent() throws Exception {
        Service.baseUrl = server.start();
        AtomicInteger events = new AtomicInteger();
        EventListener<TimestampUpdatedEvent> listener = event -> events.incrementAndGet();
        EagerEventDispatcher.addListener(R.string.event_timestamp_updated, listener);
        ServerTimeHandler handler = new ServerTimeHandler();
        // Before any fetch has completed, currentTime returns -1.
        assertEquals(-1, handler.currentTime());

        handler.start();
        waitUntil(() -> events.get() != 0);
        EagerEventDispatcher.removeListener(R.string.event_timestamp_updated, listener);

        assertEquals(1, events.get());
        // The server time is compared in seconds; the 2 s tolerance covers the round trip and
        // truncation.
        assertTrue(Math.abs(handler.currentTime() - System.currentTimeMillis() / 1000) <= 2);
    }

    @Test
    public void aTimeServerDownAtStartGivesTheTimeAtTheGamesNextResume() throws Exception {
        Service.baseUrl = server.start();
        server.down = true;
        ServerTimeHandler handler = new ServerTimeHandler(); // a new process
        // Replacing the shared handler makes init below drive this instance, whose private fields
        // the waits read by reflection.
        ReflectionHelpers.setStaticField(EagerServerTimeHandler.class, "serverTimeHandler", handler);
        EagerServerTimeHandler.init(); // GameApp's start
        // requestInFlight turns false once the refused request has finished, so the refusal count
        // checked next is settled.
        waitUntil(() -> !ReflectionHelpers.<Boolean>getField(handler, "requestInFlight"));
        assertEquals(1, server.refused.get());

        server.down = false;
        Robolectric.buildActivity(AppActivity.class).setup(); // the game resumes
        waitUntil(() -> EagerServerTimeHandler.currentTime() > 0);
        assertTrue(Math.abs(EagerServerTimeHandler.currentTime() - System.currentTimeMillis() / 1000) <= 2);
    }

    /**
     * Runs up to 500 rounds of 10 ms, idling the main looper each round, and fails the test if the
     * condition still does not hold afterwards.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
