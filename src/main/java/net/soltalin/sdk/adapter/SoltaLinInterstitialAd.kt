/*
 * Holds one interstitial request from load to show. load starts a coroutine on Dispatchers.Main,
 * with an InterstitialErrorHandler bound to this object, and calls loadInterstitialAd with the ad
 * unit id and this object. The internal interstitialAd and interstitialCallback fields hold a
 * loaded ad and the mediation callback for showAd. attachFullScreenCallback puts an
 * InterstitialFullScreenCallback for this object on a loaded ad, so that ad's full-screen events
 * are routed to it.
 */
package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.InterstitialErrorHandler

class SoltaLinInterstitialAd(
    internal val adConfiguration: MediationInterstitialAdConfiguration,
    val mediationCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

    internal var interstitialAd: InterstitialAd? = null
    internal var interstitialCallback: MediationInterstitialAdCallback? = null

    /**
     * Returns as soon as the coroutine is launched; the caller never waits for the ad.
     */
    fun load(soltaLinAdUnitId: String) {
        val handler = InterstitialErrorHandler(this)
        CoroutineScope(Dispatchers.Main + handler).launch {
            loadInterstitialAd(soltaLinAdUnitId, this@SoltaLinInterstitialAd)
        }
    }

    /**
     * Call this on a loaded ad before showing it, so its full-screen events reach this object.
     */
    internal fun attachFullScreenCallback(ad: InterstitialAd) {
        ad.setFullScreenContentCallback(InterstitialFullScreenCallback(this))
    }

    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[Interstitial] Showing ad")
        val activity = context as? Activity
        // A non-Activity context is reported through interstitialCallback; while interstitialCallback is still null
        // the failure goes unreported.
        if (activity == null) {
            SoltaLinAdapter.logDebug("[Interstitial] showAd failed: context is not an Activity")
            interstitialCallback?.onAdFailedToShow(
                AdError(
                    SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED,
                    "Context is not an Activity",
                    SoltaLinAdapter.ERROR_DOMAIN
                )
            )
            return
        }
        // If interstitialAd is null, the call is skipped and nothing is reported, unlike the
        // non-Activity case above.
        interstitialAd?.show(activity)
    }
}
