/*
 * Carries one app open request from load to show. load launches a coroutine on Dispatchers.Main,
 * with an AppOpenErrorHandler bound to this object, and calls loadAppOpenAd with the id and this
 * object. The internal loadedAd and mediationAdCallback fields are read by showAd, and
 * attachFullScreenCallback hooks an AppOpenFullScreenCallback for this object onto a loaded ad.
 */
package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.AppOpenErrorHandler

class SoltaLinAppOpenAd(
    internal val adConfiguration: MediationAppOpenAdConfiguration,
    val mediationCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
) : MediationAppOpenAd {

    internal var loadedAd: AppOpenAd? = null
    internal var mediationAdCallback: MediationAppOpenAdCallback? = null

    fun load(soltaLinAdUnitId: String) {
        val handler = AppOpenErrorHandler(this)
        CoroutineScope(Dispatchers.Main + handler).launch {
            loadAppOpenAd(soltaLinAdUnitId, this@SoltaLinAppOpenAd)
        }
    }

    internal fun attachFullScreenCallback(ad: AppOpenAd) {
        ad.setFullScreenContentCallback(AppOpenFullScreenCallback(this))
    }

    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[AppOpen] Showing ad")
        // Showing needs an Activity; any other context is reported as a show failure with the
        // load-failed code, and nothing is reported while mediationAdCallback is null.
        val activity = context as? Activity
        if (activity == null) {
            SoltaLinAdapter.logDebug("[AppOpen] showAd failed: context is not an Activity")
            mediationAdCallback?.onAdFailedToShow(
                AdError(
                    SoltaLinAdapter.ERROR_CODE_AD_LOAD_FAILED,
                    "Context is not an Activity",
                    SoltaLinAdapter.ERROR_DOMAIN
                )
            )
            return
        }
        // If loadedAd is still null, the call is skipped and no callback fires.
        loadedAd?.show(activity)
    }
}
