/*
 * Forwards GMA events from a native ad load to the SoltaLinNativeAd wrapper, logging each one. A
 * load failure goes to mediationCallback. The other events go to nativeCallback, which
 * handleLoadedAd assigns after a load succeeds, so events that arrive before that are logged and
 * dropped.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

// ─── Internal AdListener for GMA callbacks ──────────────────────────────────

internal class NativeAdListener(
    private val nativeAd: SoltaLinNativeAd
) : AdListener() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Native] Ad failed to load: ${error.message}")
        // The GMA error is rewrapped with code 102 and this adapter's domain, keeping only its
        // message.
        nativeAd.mediationCallback.onFailure(
            AdError(102, error.message, "net.soltalin.sdk.adapter")
        )
    }

    override fun onAdOpened() {
        SoltaLinAdapter.logDebug("[Native] Ad opened")
        nativeAd.nativeCallback?.onAdOpened()
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Native] Impression recorded")
        nativeAd.nativeCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Native] Click recorded")
        nativeAd.nativeCallback?.reportAdClicked()
    }

    override fun onAdClosed() {
        SoltaLinAdapter.logDebug("[Native] Ad closed")
        nativeAd.nativeCallback?.onAdClosed()
    }
}
