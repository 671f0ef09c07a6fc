/*
 * Posted by RewardedLoadListener after a failed load; once the backoff ends it requests a new
 * rewarded ad through the manager's gated path.
 */
package com.ixvotec.ad;

class RewardedReloadTask implements Runnable {
    final RewardedLoadListener loadListener;

    RewardedReloadTask(RewardedLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void run() {
        loadListener.manager.RequestRewardedVideo(loadListener.activity);
    }
}
