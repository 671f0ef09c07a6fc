/*
 * Handles the result of an interstitial request. On success it stores the ad, keeps the mediation
 * callback returned by onSuccess and attaches the full-screen callback, in that order. On failure
 * it reports code 102 with the SDK's message.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(val interstitialAd: SoltaLinInterstitialAd) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        SoltaLinAdapter.logDebug("[Interstitial] Ad loaded successfully")
        interstitialAd.interstitialAd = ad
        interstitialAd.interstitialCallback = interstitialAd.mediationCallback.onSuccess(interstitialAd)
        // This runs after interstitialCallback is set, so full-screen events can forward to it.
        interstitialAd.attachFullScreenCallback(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Interstitial] Ad failed to load: ${error.message}")
        interstitialAd.mediationCallback.onFailure(AdError(
            102,
            error.message,
            "net.soltalin.sdk.adapter"
        ))
    }
}
