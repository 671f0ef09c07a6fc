/*
 * Runnable posted by onMobileAdsInitialized after a failed initialization; once the backoff ends
 * it calls retryInit with the stored Activity.
 */
package com.ixvotec.ad;

import android.app.Activity;

class InitRetryTask implements Runnable {
    final GoogleAdManager manager;
    final Activity activity;

    InitRetryTask(GoogleAdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void run() {
        manager.retryInit(activity);
    }
}
