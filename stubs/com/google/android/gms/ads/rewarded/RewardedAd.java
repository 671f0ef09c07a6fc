// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): a loaded rewarded ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedAd extends StandInFullScreenAd {
    private RewardedAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        deliver(adUnitId, callback, new RewardedAd(adUnitId));
    }

    /**
     * Rewards at once on show, while the real SDK waits for viewing.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) { present(activity, listener); }
}
