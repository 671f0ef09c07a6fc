/*
 * Queued when a polled interstitial cannot be shown because the activity is invalid; it calls
 * nativeOnAdHidden(true).
 */
package com.alvolor.shared.ads;

class InterstitialShowRunnable implements Runnable {
    final GoogleAdManager manager;

    InterstitialShowRunnable(GoogleAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        KaAdsUtil.nativeOnAdHidden(true);
    }
}
