/*
 * Receives the GMA rewarded interstitial load result for a RewardedInterstitialMediatedAd. On
 * success, the ad is stored, the wrapper is passed to loadCallback.onSuccess, and the returned
 * callback is kept as rewardedCallback. The full-screen relay is attached last, so its events find
 * that callback set. A failed load is reported with code 102 and GMA's message.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

// ─── RewardedInterstitialAdLoadCallback ──────────────────────────────────────

internal class RewardedInterstitialLoadListener(
    private val wrapper: RewardedInterstitialMediatedAd
) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad loaded successfully")
        wrapper.rewardedInterstitialAd = ad

        wrapper.rewardedCallback = wrapper.loadCallback.onSuccess(wrapper)

        // Attach FullScreenContentCallback to forward events to GMA.
        ad.fullScreenContentCallback = RewardedInterstitialFullScreenCallback(wrapper)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad failed to load: ${error.message}")
        wrapper.loadCallback.onFailure(
            AdError(102, error.message, "net.soltalin.sdk.adapter")
        )
    }
}
