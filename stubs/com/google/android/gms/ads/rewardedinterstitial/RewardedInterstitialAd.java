// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): a loaded rewarded interstitial ad.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedInterstitialAd extends StandInFullScreenAd {
    private RewardedInterstitialAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedInterstitialAdLoadCallback callback) {
        deliver(adUnitId, callback, new RewardedInterstitialAd(adUnitId));
    }

    /**
     * Rewards at once on show; the real SDK waits until viewing ends.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) { present(activity, listener); }
}
