// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): the ad buffer behind its preloaders.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps up to the configured number of ads per preload id, filled on the main thread from the
 * built-in AdMob source; each poll takes one out and starts loading its replacement.
 */
public class StandInPreloader<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, ArrayDeque<T>> buffers = new HashMap<>();
    private final Map<String, PreloadCallback> callbacks = new HashMap<>();
    private final Function<ResponseInfo, T> factory;
    private int served;

    public StandInPreloader(Function<ResponseInfo, T> factory) {
        this.factory = factory;
    }

    public synchronized boolean start(String preloadId, PreloadConfiguration config, PreloadCallback callback) {
        if (callbacks.containsKey(preloadId)) {
            return false;
        }
        callbacks.put(preloadId, callback);
        buffers.put(preloadId, new ArrayDeque<>());
        for (int i = 0; i < Math.max(1, config.getBufferSize()); i++) {
            fillOne(preloadId);
        }
        return true;
    }

    public synchronized boolean isAdAvailable(String preloadId) {
        ArrayDeque<T> buffer = buffers.get(preloadId);
        return buffer != null && !buffer.isEmpty();
    }

    public synchronized T pollAd(String preloadId) {
        ArrayDeque<T> buffer = buffers.get(preloadId);
        if (buffer == null || buffer.isEmpty()) {
            return null;
        }
        T ad = buffer.poll();
        if (buffer.isEmpty()) {
            PreloadCallback callback = callbacks.get(preloadId);
            handler.post(() -> callback.onAdsExhausted(preloadId));
        }
        fillOne(preloadId);
        return ad;
    }

    /**
     * Every fill succeeds at once on the main thread with a made-up response, so
     * onAdFailedToPreload is never called; the SDK loads over the network and reports failures.
     */
    private void fillOne(String preloadId) {
        handler.post(() -> {
            ResponseInfo info;
            synchronized (this) {
                served++;
                Bundle extras = new Bundle();
                extras.putString("mediation_group_name", "AdMob default");
                info = new ResponseInfo("response-" + served, "com.google.android.libraries.ads.mobile.sdk.MobileAds", extras, new AdSourceResponseInfo("AdMob Network"));
                buffers.get(preloadId).add(factory.apply(info));
            }
            callbacks.get(preloadId).onAdPreloaded(preloadId, info);
        });
    }
}
