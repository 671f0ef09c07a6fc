/*
 * Queued after a rewarded ad is dismissed; it passes the manager's current rewardEarned flag to
 * nativeOnAdHidden.
 */
package com.alvolor.shared.ads;

class RewardedDismissedRunnable implements Runnable {
    final RewardedAdCallback callback;

    RewardedDismissedRunnable(RewardedAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        KaAdsUtil.nativeOnAdHidden(GoogleAdManager.getRewardEarned(callback.manager).get());
    }
}
