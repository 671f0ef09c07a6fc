package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import net.soltalin.sdk.adapter.internal.ConfigLoader

// ─── Internal loader ─────────────────────────────────────────────────────────

/**
 * Handles ad load request for a rewarded interstitial ad.
 *
 * Flow:
 * 1. Fetch the config for the ad unit
 * 2. Load ad with RewardedInterstitialAd.load()
 * 3. Report a missing config to GMA via loadCallback
 */
internal class RewardedInterstitialLoader {

    suspend fun load(
        adUnitId: String,
        wrapper: RewardedInterstitialMediatedAd
    ) {
        val context = wrapper.adConfiguration.context

        // The config lookup suspends. A null result is reported as code 101 and no ad is
        // requested.
        val config = ConfigLoader.loadConfig(adUnitId, context)

        if (config == null) {
            SoltaLinAdapter.logDebug("[RewardedInterstitial] No config found for adunit: $adUnitId")
            wrapper.loadCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        SoltaLinAdapter.logDebug("[RewardedInterstitial] Loading ad with unit: $adUnitId")

        // The ad is loaded with config.adUnitId. The result goes to
        // RewardedInterstitialLoadListener.
        RewardedInterstitialAd.load(
            wrapper.adConfiguration.context,
            config.adUnitId,
            AdRequest.Builder().build(),
            RewardedInterstitialLoadListener(wrapper)
        )
    }
}
