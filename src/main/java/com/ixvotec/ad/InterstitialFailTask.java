/*
 * Runs on the GL thread after a failed show and, like the dismiss task, reports the interstitial
 * as over.
 */
package com.ixvotec.ad;

import com.ixvotec.util.NativeUtil;

class InterstitialFailTask implements Runnable {
    final InterstitialCallback callback;

    InterstitialFailTask(InterstitialCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        NativeUtil.onInterstitialOver();
    }
}
