/*
 * Starts a rewarded ad load for a mediation request. The incoming ad unit is resolved through
 * ConfigLoader, and a GMA rewarded load then runs for the configured unit, with
 * RewardedAdLoadListener receiving the result. RewardedAd.load returns at once and reports the
 * result later through that listener.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import net.soltalin.sdk.adapter.internal.ConfigLoader

// ─── Internal loader ────────────────────────────────────────────────────────

internal class RewardedAdLoader {

    suspend fun load(adUnitId: String, rewardedAd: SoltaLinRewardedAd) {
        val context = rewardedAd.adConfiguration.context
        val config = ConfigLoader.loadConfig(adUnitId, context)

        // A missing config fails the request with code 101, and no GMA load is made.
        if (config == null) {
            SoltaLinAdapter.logDebug("[Rewarded] No config found for adunit: $adUnitId")
            rewardedAd.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        SoltaLinAdapter.logDebug("[Rewarded] Loading ad with unit: $adUnitId")

        // The request is a plain AdRequest with no request agent, unlike the one the native loader
        // builds.
        RewardedAd.load(
            rewardedAd.adConfiguration.context,
            config.adUnitId,
            AdRequest.Builder().build(),
            RewardedAdLoadListener(rewardedAd)
        )
    }
}
