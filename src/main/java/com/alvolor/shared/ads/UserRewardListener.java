/*
 * Set as the reward listener in showPreloadedRewarded. When the SDK reports an earned reward, it
 * sets the manager's rewardEarned flag, which the dismissed and failed runnables later pass to
 * nativeOnAdHidden. The reward item itself is ignored.
 */
package com.alvolor.shared.ads;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;

class UserRewardListener implements OnUserEarnedRewardListener {
    final GoogleAdManager manager;

    UserRewardListener(GoogleAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        Log.d("GoogleAdManager", "User earned the reward.");
        GoogleAdManager.getRewardEarned(manager).set(true);
    }
}
