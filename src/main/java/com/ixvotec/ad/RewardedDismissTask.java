/*
 * Runs on the GL thread after a dismissal and passes onVideoOver the earned flag as it stands when
 * the task runs.
 */
package com.ixvotec.ad;

import com.ixvotec.util.NativeUtil;

class RewardedDismissTask implements Runnable {
    final RewardedCallback callback;

    RewardedDismissTask(RewardedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        NativeUtil.onVideoOver(GoogleAdManager.isRewardedEarned(callback.loadListener.manager));
    }
}
