/*
 * Turns full-screen events from a shown rewarded interstitial into calls on the rewardedCallback
 * of RewardedInterstitialMediatedAd. RewardedInterstitialLoadListener attaches this relay only
 * after assigning that callback. There is no onAdImpression override, so the impression is
 * reported when the ad is shown rather than from a separate GMA impression event.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

// ─── FullScreenContentCallback for rewarded interstitial lifecycle ───────────

/**
 * Handles the rendering lifecycle of the ad on the display.
 *
 * Important mapping:
 * - [onAdShowedFullScreenContent] -> reportAdImpression, onAdOpened and onVideoStart
 */
internal class RewardedInterstitialFullScreenCallback(
    private val wrapper: RewardedInterstitialMediatedAd
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad shown")
        // The order on show is impression, then opened, then video start. Video complete and the
        // reward come later, from dispatchReward, when the user earns the reward.
        wrapper.rewardedCallback?.reportAdImpression()
        wrapper.rewardedCallback?.onAdOpened()
        wrapper.rewardedCallback?.onVideoStart()
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad dismissed")
        wrapper.rewardedCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Failed to show: ${error.message}")
        wrapper.rewardedCallback?.onAdFailedToShow(error)
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Click recorded")
        wrapper.rewardedCallback?.reportAdClicked()
    }
}
