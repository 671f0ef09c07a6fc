// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: events of a rewarded ad.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback extends MediationAdCallback {
    void onAdFailedToShow(AdError adError);

    void onVideoStart();

    void onVideoComplete();

    void onUserEarnedReward(RewardItem rewardItem);
}
