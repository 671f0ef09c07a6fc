/*
 * Relays the full-screen lifecycle events that GMA reports for a shown interstitial to the
 * interstitialCallback of the wrapping SoltaLinInterstitialAd, logging each one first. The
 * callback is read when each event arrives rather than captured, so it must be assigned before the
 * ad is shown; while it is null, each event is only logged.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

// ─── FullScreenContentCallback for interstitials ────────────────────────────

internal class InterstitialFullScreenCallback(
    private val interstitialAd: SoltaLinInterstitialAd
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Interstitial] Ad opened")
        interstitialAd.interstitialCallback?.onAdOpened()
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Interstitial] Ad closed")
        interstitialAd.interstitialCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[Interstitial] Failed to show: ${error.message}")
        interstitialAd.interstitialCallback?.onAdFailedToShow(error)
    }

    /**
     * Impression and click each come from their own GMA event and are not tied to the opened
     * event.
     */
    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Interstitial] Impression recorded")
        interstitialAd.interstitialCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Interstitial] Click recorded")
        interstitialAd.interstitialCallback?.reportAdClicked()
    }
}
