/*
 * Queued after a rewarded ad fails to show; it passes the manager's rewardEarned flag, as read at
 * run time, to nativeOnAdHidden.
 */
package com.alvolor.shared.ads;

class RewardedFailedRunnable implements Runnable {
    final RewardedAdCallback callback;

    RewardedFailedRunnable(RewardedAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        KaAdsUtil.nativeOnAdHidden(GoogleAdManager.getRewardEarned(callback.manager).get());
    }
}
