/*
 * Receives the result of an app open ad request. On success it stores the ad, reports the wrapper
 * to the mediation load callback and attaches the full-screen callback. On failure it reports an
 * AdError with code 102 that carries the SDK's message.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback

class AppOpenLoadCallback(val appOpenAd: SoltaLinAppOpenAd) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        SoltaLinAdapter.logDebug("[AppOpen] Ad loaded successfully")
        appOpenAd.loadedAd = ad
        // The returned callback is stored before the full-screen callback is attached, so events
        // from the shown ad find a target to forward to.
        appOpenAd.mediationAdCallback = appOpenAd.mediationCallback.onSuccess(appOpenAd) as MediationAppOpenAdCallback
        appOpenAd.attachFullScreenCallback(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[AppOpen] Ad failed to load: ${error.message}")
        // Load failures always use code 102, which tells them apart from the code 101 used when
        // the config is missing.
        appOpenAd.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter"
            )
        )
    }
}
