/*
 * Suspends to fetch the config for an ad unit, then builds an AdView for the configured unit and
 * size and starts loading it. A null config reports code 101 and creates no view. The outcome of
 * the load arrives through BannerAdListener.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import net.soltalin.sdk.adapter.internal.ConfigLoader

suspend fun loadBannerAd(adUnitId: String, adapter: SoltaLinBannerAd) {
    val context = adapter.adConfiguration.context

    val config = ConfigLoader.loadConfig(adUnitId, context)
    if (config == null) {
        SoltaLinAdapter.logDebug("[Banner] No config found for adunit: $adUnitId")
        adapter.mediationCallback.onFailure(
            AdError(
                101,
                "Failed to fetch config for adunit: $adUnitId",
                "net.soltalin.sdk.adapter"
            )
        )
        return
    }

    SoltaLinAdapter.logDebug("[Banner] Loading ad with unit: $adUnitId")
    // Each call creates a new AdView and replaces any view that was stored earlier on the adapter.
    adapter.adView = AdView(adapter.adConfiguration.context)
    adapter.adView!!.apply {
        this.adUnitId = config.adUnitId
        setAdSize(adapter.adConfiguration.adSize)
        // The listener is attached before loadAd, so the load result cannot be missed.
        adListener = BannerAdListener(adapter)
        loadAd(AdRequest.Builder().setRequestAgent("soltalin-adapter").build())
    }
}
