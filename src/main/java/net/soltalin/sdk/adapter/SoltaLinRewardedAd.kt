/*
 * Wraps a rewarded ad for mediation. load launches a main-thread coroutine that hands the work to
 * RewardedAdLoader, and RewardedErrorHandler receives any uncaught exception. The loaded ad and
 * callback are kept in the two fields, and attachFullScreenCallback hooks
 * RewardedFullScreenCallback to the ad. showAd needs an Activity context and a stored ad.
 */
package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import net.soltalin.sdk.adapter.internal.RewardedErrorHandler
import callbacks.RewardedShowCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SoltaLinRewardedAd(
    internal val adConfiguration: MediationRewardedAdConfiguration,
    val mediationCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Null until a load succeeds. showAd does nothing while it stays null.
     */
    internal var rewardedAd: RewardedAd? = null
    /**
     * Callback used to report show failures. It is null before a load succeeds.
     */
    internal var rewardedCallback: MediationRewardedAdCallback? = null

    /**
     * Connects the loaded ad's full-screen events to this wrapper through
     * RewardedFullScreenCallback.
     */
    internal fun attachFullScreenCallback(ad: RewardedAd) {
        ad.fullScreenContentCallback = RewardedFullScreenCallback(this)
    }

    fun load(soltaLinAdUnitId: String) {
        val handler = RewardedErrorHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(Dispatchers.Main + handler).launch {
            RewardedAdLoader().load(soltaLinAdUnitId, this@SoltaLinRewardedAd)
        }
    }

    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[Rewarded] Showing ad")
        // A context that is not an Activity reports code 102 through rewardedCallback and returns
        // without showing the ad.
        val activity: Activity = context as? Activity ?: run {
            SoltaLinAdapter.logDebug("[Rewarded] showAd failed: context is not an Activity")
            rewardedCallback?.onAdFailedToShow(
                AdError(102, "Context is not an Activity", "net.soltalin.sdk.adapter")
            )
            return
        }
        // If no ad is stored, the safe call skips show, and no callback is notified.
        rewardedAd?.show(activity, RewardedShowCallback(this))
    }
}
