/*
 * A Robolectric shadow that replaces the ads bridge's native callbacks and the Tenjin impression
 * logs with string entries in one shared list. Tests read the list by prefix through named. They
 * use runUntil to pump both the main looper and the engine's GL thread, so that callbacks posted
 * to either thread land before the assertions run.
 */
package com.alvolor.shared.ads;

import com.alvolor.shared.analytics.KaTenjin;

import dev.norvanex.lib.NorvanexEngine;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Records what the ads code hands to the engine (KaAdsUtil natives) and to Tenjin. */
@Implements(KaAdsUtil.class)
public class AdsEngine {
    /**
     * Synchronized because entries are added from both the main and GL threads. The tests clear it
     * before use.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeOnAdHidden(boolean isInter) {
        // The thread name is recorded so tests can check that the callback ran on the GL thread.
        calls.add("hidden " + isInter + " on " + Thread.currentThread().getName());
    }

    @Implementation
    protected static void nativeOnInitialized() {
        calls.add("initialized");
    }

    @Implementation
    protected static void nativeOnRVLoaded() {
        calls.add("rvLoaded");
    }

    @Implementation
    protected static void nativeResetIntTimer(boolean isRequestAd) {
        calls.add("resetIntTimer " + isRequestAd);
    }

    @Implementation
    protected static void nativeLogPhoenixEventByArray(String eventName, String[] params) {
        // The event name followed by its params as a list, which tests search with contains.
        calls.add(eventName + " " + Arrays.asList(params));
    }

    @Implements(KaTenjin.class)
    public static class Tenjin {
        @Implementation
        protected static void logAdImpressionAppLovin(JSONObject impressionData) {
            calls.add("tenjin applovin " + impressionData);
        }

        @Implementation
        protected static void logAdImpressionIronSource(JSONObject impressionData) {
            calls.add("tenjin ironsource " + impressionData);
        }
    }

    /** The recorded calls whose text starts with prefix. */
    public static List<String> named(String prefix) {
        List<String> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock, or an add from another thread could throw
        // ConcurrentModificationException.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /** Runs the main looper, and lets the engine's GL thread catch up, until done holds (10 s at most). */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds. Each round idles 100 ms of looper time, waits up to 1 s for the GL
        // thread and sleeps 5 ms. If done never holds it returns without failing, so callers
        // assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            CountDownLatch gl = new CountDownLatch(1);
            // The latch is counted down by a task queued on the GL thread, so the await returns
            // once the GL tasks queued before it have run.
            NorvanexEngine.runOnGLThread(gl::countDown);
            gl.await(1, TimeUnit.SECONDS);
            Thread.sleep(5);
        }
    }
}
