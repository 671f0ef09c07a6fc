package com.alvolor.shared.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import dev.norvanex.lib.NorvanexActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Caches the Google Play advertising ID. The first lookup fixes the result for the life of the
 * process, including an empty result.
 */
public final class KaAdvertisingId {

    private static volatile boolean idResolved = false;
    private static String cachedId = "";

    /**
     * Returns the Google Play Advertising ID (GAID).
     * <p>
     * The first call will block the caller for up to 5 seconds.
     * Subsequent calls return the cached result instantly.
     *
     * @return GAID string, or empty string if unavailable.
     */
    public static String getId() {
        if (idResolved) {
            return cachedId;
        }

        Context context = NorvanexActivity.getContext();
        if (context == null) {
            // Without a context the empty ID is cached, so later calls never retry the lookup.
            idResolved = true;
            return cachedId;
        }

        // Dispatch to worker thread — getAdvertisingIdInfo is a blocking call
        String[] resultHolder = { "" };
        CountDownLatch latch = new CountDownLatch(1);

        // If the wait below times out, this thread may still finish later, but its write is never
        // read.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null && adInfo.getId() != null) {
                    resultHolder[0] = adInfo.getId();
                }
            } catch (Exception e) {
                // Ad ID unavailable — just return empty.
            } finally {
                latch.countDown();
            }
        }, "KaAdvertisingId").start();

        // Wait up to 5 seconds for the worker thread.
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }

        // Timeouts and interrupts also end up here, so an empty ID can become the permanent cached
        // value.
        cachedId = resultHolder[0];
        idResolved = true;
        return cachedId;
    }
}
