// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): a loaded rewarded ad.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

/** A show plays the ad to its end on the main thread: shown, impression, paid, reward, then closed. */
public class RewardedAd {
    private final ResponseInfo responseInfo;
    private RewardedAdEventCallback adEventCallback;

    RewardedAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        adEventCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedAdEventCallback callback = adEventCallback;
            // With no event callback this stub shows nothing and grants no reward; the SDK still
            // shows the ad.
            if (callback == null) {
                return;
            }
            if (activity == null || activity.isFinishing()) {
                callback.onAdFailedToShowFullScreenContent(new FullScreenContentError("The activity is not valid."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            // Fixed value and reward here; the SDK reports the served ad's own.
            callback.onAdPaid(new AdValue(1000, "USD", AdValue.PrecisionType.ESTIMATED));
            rewardListener.onUserEarnedReward(new RewardItem("Reward", 1));
            callback.onAdDismissedFullScreenContent();
        });
    }
}
