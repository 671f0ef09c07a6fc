/*
 * Forwards full-screen events of a shown rewarded ad to the rewardedCallback of the
 * SoltaLinRewardedAd wrapper, logging each one first. Opened, closed, failed-to-show, impression
 * and click each map to the matching mediation callback call. The callback is read when each event
 * arrives, and a null callback turns the event into a log line only.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

// ─── FullScreenContentCallback for rewarded ad lifecycle ─────────────────────

internal class RewardedFullScreenCallback(
    private val rewardedAd: SoltaLinRewardedAd
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Rewarded] Ad opened")
        rewardedAd.rewardedCallback?.onAdOpened()
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Rewarded] Ad closed")
        rewardedAd.rewardedCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[Rewarded] Failed to show: ${error.message}")
        rewardedAd.rewardedCallback?.onAdFailedToShow(error)
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Rewarded] Impression recorded")
        rewardedAd.rewardedCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Rewarded] Click recorded")
        rewardedAd.rewardedCallback?.reportAdClicked()
    }
}
