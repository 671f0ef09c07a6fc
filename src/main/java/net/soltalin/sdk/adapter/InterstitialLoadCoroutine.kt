/*
 * Fetches the config for an ad unit in a suspend call, then requests an interstitial ad for the
 * unit id from that config. The request is tagged with the "soltalin-adapter" request agent. A
 * null config reports code 101 and stops. Otherwise InterstitialLoadCallback receives the result.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import net.soltalin.sdk.adapter.internal.ConfigLoader

suspend fun loadInterstitialAd(adUnitId: String, adapter: SoltaLinInterstitialAd) {
    val context = adapter.adConfiguration.context

    val config = ConfigLoader.loadConfig(adUnitId, context)
    if (config == null) {
        SoltaLinAdapter.logDebug("[Interstitial] No config found for adunit: $adUnitId")
        adapter.mediationCallback.onFailure(
            AdError(
                101,
                "Failed to fetch config for adunit: $adUnitId",
                "net.soltalin.sdk.adapter"
            )
        )
        // Without this return, an ad would still be requested after failure was reported.
        return
    }

    SoltaLinAdapter.logDebug("[Interstitial] Loading ad with unit: $adUnitId")
    val adRequest = AdRequest.Builder().setRequestAgent("soltalin-adapter").build()
    InterstitialAd.load(adapter.adConfiguration.context, config.adUnitId, adRequest, InterstitialLoadCallback(adapter))
}
