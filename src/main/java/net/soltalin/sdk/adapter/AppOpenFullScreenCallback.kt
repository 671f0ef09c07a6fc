/*
 * Forwards the full-screen events of a loaded app open ad to the mediation callback held by the
 * wrapping SoltaLinAppOpenAd, and logs each event first. The callback is read only when an event
 * fires, so it must be set before the ad shows. While it is null, each event is logged and then
 * dropped.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AppOpenFullScreenCallback(val appOpenAd: SoltaLinAppOpenAd) : FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[AppOpen] Ad opened")
        // Safe calls mean that an event arriving before AppOpenLoadCallback stores the mediation
        // callback is not forwarded.
        appOpenAd.mediationAdCallback?.onAdOpened()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[AppOpen] Failed to show: ${error.message}")
        appOpenAd.mediationAdCallback?.onAdFailedToShow(error)
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[AppOpen] Ad closed")
        appOpenAd.mediationAdCallback?.onAdClosed()
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[AppOpen] Impression recorded")
        appOpenAd.mediationAdCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[AppOpen] Click recorded")
        appOpenAd.mediationAdCallback?.reportAdClicked()
    }
}
