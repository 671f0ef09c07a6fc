/*
 * Holds one banner request: load runs loadBannerAd with this object in a coroutine on
 * Dispatchers.Main guarded by a BannerErrorHandler, and the internal adView and adCallback fields
 * hold the view and the mediation callback.
 */
package net.soltalin.sdk.adapter

import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.BannerErrorHandler

class SoltaLinBannerAd(
    internal val adConfiguration: MediationBannerAdConfiguration,
    val mediationCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : MediationBannerAd {

    internal var adView: AdView? = null
    internal var adCallback: MediationBannerAdCallback? = null

    /**
     * Throws NullPointerException if called while adView is still null, so it must come after the
     * view has been stored.
     */
    override fun getView(): View = adView!!

    fun load(soltaLinAdUnitId: String) {
        val handler = BannerErrorHandler(this)
        CoroutineScope(Dispatchers.Main + handler).launch {
            loadBannerAd(soltaLinAdUnitId, this@SoltaLinBannerAd)
        }
    }
}
