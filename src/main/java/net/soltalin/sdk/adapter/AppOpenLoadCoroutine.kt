/*
 * Suspends while it fetches the config for an ad unit, then requests an app open ad. The request
 * uses the ad unit id from that config, not the id passed in. A null config ends the load with
 * code 101. Otherwise the result arrives later through AppOpenLoadCallback.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import net.soltalin.sdk.adapter.internal.ConfigLoader

suspend fun loadAppOpenAd(adUnitId: String, adapter: SoltaLinAppOpenAd) {
    val context = adapter.adConfiguration.context

    val config = ConfigLoader.loadConfig(adUnitId, context)
    if (config == null) {
        SoltaLinAdapter.logDebug("[AppOpen] No config found for adunit: $adUnitId")
        adapter.mediationCallback.onFailure(
            AdError(
                101,
                "Failed to fetch config for adunit: $adUnitId",
                "net.soltalin.sdk.adapter"
            )
        )
        // Returning here keeps a request from starting after failure has already been reported to
        // mediation.
        return
    }

    SoltaLinAdapter.logDebug("[AppOpen] Loading ad with unit: $adUnitId")
    val adRequest = AdRequest.Builder().build()
    AppOpenAd.load(adapter.adConfiguration.context, config.adUnitId, adRequest, AppOpenLoadCallback(adapter))
}
