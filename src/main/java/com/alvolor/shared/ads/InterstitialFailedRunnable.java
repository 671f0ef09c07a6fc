/*
 * Queued through NorvanexEngine.runOnGLThread after an interstitial fails to show; it calls
 * nativeOnAdHidden(true) and ignores its callback.
 */
package com.alvolor.shared.ads;

class InterstitialFailedRunnable implements Runnable {
    final InterstitialAdCallback callback;

    InterstitialFailedRunnable(InterstitialAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        KaAdsUtil.nativeOnAdHidden(true);
    }
}
