/*
 * Queued through NorvanexEngine.runOnGLThread after an interstitial dismissal; it calls
 * nativeOnAdHidden(true) and never reads its callback.
 */
package com.alvolor.shared.ads;

class InterstitialDismissedRunnable implements Runnable {
    final InterstitialAdCallback callback;

    InterstitialDismissedRunnable(InterstitialAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        KaAdsUtil.nativeOnAdHidden(true);
    }
}
