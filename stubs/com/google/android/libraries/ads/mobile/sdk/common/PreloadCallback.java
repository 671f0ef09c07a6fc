// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): preload callbacks.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface PreloadCallback {
    void onAdPreloaded(String preloadId, ResponseInfo responseInfo);

    void onAdFailedToPreload(String preloadId, LoadAdError loadAdError);

    void onAdsExhausted(String preloadId);
}
