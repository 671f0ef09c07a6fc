/*
 * Receives the result of a GMA rewarded load and hands it to the SoltaLinRewardedAd wrapper. On
 * success, the loaded ad is stored and GMA is told through onSuccess. The callback it returns
 * becomes rewardedCallback before the full-screen callback is attached, so shown-ad events find it
 * set.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

// ─── RewardedAdLoadCallback ─────────────────────────────────────────────────

internal class RewardedAdLoadListener(
    private val rewardedAd: SoltaLinRewardedAd
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedAd) {
        SoltaLinAdapter.logDebug("[Rewarded] Ad loaded successfully")
        rewardedAd.rewardedAd = ad

        rewardedAd.rewardedCallback = rewardedAd.mediationCallback.onSuccess(rewardedAd)

        rewardedAd.attachFullScreenCallback(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Rewarded] Ad failed to load: ${error.message}")
        rewardedAd.mediationCallback.onFailure(
            AdError(102, error.message, "net.soltalin.sdk.adapter")
        )
    }
}
