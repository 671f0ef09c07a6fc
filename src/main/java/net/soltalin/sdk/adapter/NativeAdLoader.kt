/*
 * Loads a native ad for a mediation request. It resolves the incoming ad unit through
 * ConfigLoader, then builds a GMA AdLoader for the configured unit. A loaded ad goes to
 * handleLoadedAd, and every listener event goes through NativeAdListener; both write into the same
 * SoltaLinNativeAd wrapper.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import net.soltalin.sdk.adapter.internal.ConfigLoader

// ─── Internal loader ────────────────────────────────────────────────────────

internal class NativeAdLoader {

    suspend fun load(adUnitId: String, nativeAd: SoltaLinNativeAd) {
        val context = nativeAd.adConfiguration.context
        val config = ConfigLoader.loadConfig(adUnitId, context)

        // Without a config no GMA request is made: the failure is reported with code 101 and load
        // returns.
        if (config == null) {
            SoltaLinAdapter.logDebug("[Native] No config found for adunit: $adUnitId")
            nativeAd.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        SoltaLinAdapter.logDebug("[Native] Loading ad with unit: $adUnitId")

        // The ad unit passed to GMA is config.adUnitId, not the adUnitId the caller passed in.
        val adLoader = AdLoader.Builder(nativeAd.adConfiguration.context, config.adUnitId)
            .forNativeAd { loadedAd -> handleLoadedAd(nativeAd, loadedAd) }
            .withAdListener(NativeAdListener(nativeAd))
            .build()

        nativeAd.adLoader = adLoader

        val request = AdRequest.Builder()
            .setRequestAgent("soltalin-adapter")
            .build()

        // loadAd returns before the ad arrives; results come back later through the forNativeAd
        // lambda and the listener.
        adLoader.loadAd(request)
    }

    companion object {
        /**
         * Called when a GMA [NativeAd] finishes loading.
         * Sets up the ad wrapper with the loaded ad, maps it, and signals GMA.
         */
        fun handleLoadedAd(ad: SoltaLinNativeAd, gmaNativeAd: NativeAd) {
            SoltaLinAdapter.logDebug("[Native] Ad loaded successfully")
            ad.nativeAd = gmaNativeAd

            ad.mapNativeAd(gmaNativeAd)

            // nativeCallback is assigned from the return value of onSuccess only after the ad is
            // stored and mapped, so the wrapper is complete when GMA receives it.
            ad.nativeCallback = ad.mediationCallback.onSuccess(ad)
        }
    }
}
