/*
 * Posted by InterstitialLoadListener after a failed load; once the backoff ends it requests a new
 * interstitial through the manager's gated path.
 */
package com.ixvotec.ad;

class InterstitialReloadTask implements Runnable {
    final InterstitialLoadListener loadListener;

    InterstitialReloadTask(InterstitialLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void run() {
        loadListener.manager.RequestInterstitial(loadListener.activity);
    }
}
