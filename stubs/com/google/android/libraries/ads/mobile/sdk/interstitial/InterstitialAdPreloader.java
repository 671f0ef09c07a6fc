// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): interstitial preloading.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.StandInPreloader;

public class InterstitialAdPreloader {
    private static final StandInPreloader<InterstitialAd> preloader = new StandInPreloader<>(InterstitialAd::new);

    public static boolean start(String preloadId, PreloadConfiguration config, PreloadCallback callback) {
        return preloader.start(preloadId, config, callback);
    }

    public static boolean isAdAvailable(String preloadId) {
        return preloader.isAdAvailable(preloadId);
    }

    public static InterstitialAd pollAd(String preloadId) {
        return preloader.pollAd(preloadId);
    }
}
