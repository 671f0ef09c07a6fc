/*
 * Relays the events of a banner AdView to mediation. A successful load reports the wrapper and
 * stores the callback it gets back. Opened, clicked, closed and impression events go through that
 * stored callback and are dropped while it is null. Load failures are reported with code 102.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class BannerAdListener(val bannerAd: SoltaLinBannerAd) : AdListener() {
    override fun onAdLoaded() {
        SoltaLinAdapter.logDebug("[Banner] Ad loaded successfully")
        // This is the only place adCallback is set, so no later event is forwarded until this has
        // run.
        bannerAd.adCallback = bannerAd.mediationCallback.onSuccess(bannerAd)
    }

    override fun onAdOpened() {
        SoltaLinAdapter.logDebug("[Banner] Ad opened")
        bannerAd.adCallback?.onAdOpened()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Banner] Click recorded")
        bannerAd.adCallback?.reportAdClicked()
    }

    override fun onAdClosed() {
        SoltaLinAdapter.logDebug("[Banner] Ad closed")
        bannerAd.adCallback?.onAdClosed()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Banner] Ad failed to load: ${error.message}")
        // Failure goes to the load callback, not adCallback, because no ad callback exists yet
        // when a load fails.
        bannerAd.mediationCallback.onFailure(AdError(
            102,
            error.message,
            "net.soltalin.sdk.adapter"
        ))
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Banner] Impression recorded")
        bannerAd.adCallback?.reportAdImpression()
    }
}
