package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

/**
 * Implements [MediationRewardedAd] and adapts between a [RewardedInterstitialAd]
 * and AdMob mediation interfaces.
 *
 * Lifecycle:
 * 1. Constructor: receives [MediationRewardedAdConfiguration] and [MediationAdLoadCallback]
 * 2. On success: forwards events to AdMob via [MediationRewardedAdCallback]
 * 3. [showAd()]: displays the loaded ad, forwards reward and lifecycle callbacks.
 */
internal class RewardedInterstitialMediatedAd(
    internal val adConfiguration: MediationRewardedAdConfiguration,
    internal val loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Set by the load listener on success and null until then.
     */
    internal var rewardedInterstitialAd: RewardedInterstitialAd? = null

    /**
     * Holds the value returned by loadCallback.onSuccess. While it is null, show and reward events
     * are dropped.
     */
    internal var rewardedCallback: MediationRewardedAdCallback? = null

    /**
     * Shows the rewarded interstitial ad.
     *
     * @param context the context (should be an Activity context)
     */
    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Showing ad")

        // show needs an Activity. Any other Context is reported as a show failure with code 102.
        val activity = context as? Activity
        if (activity == null) {
            SoltaLinAdapter.logDebug("[RewardedInterstitial] showAd failed: context is not an Activity")
            rewardedCallback?.onAdFailedToShow(
                AdError(102, "Context is not an Activity", "net.soltalin.sdk.adapter")
            )
            return
        }

        val ad = rewardedInterstitialAd ?: return

        // The reward listener captures this wrapper, so the reward reaches its own
        // rewardedCallback.
        ad.show(
            activity,
            { rewardItem -> dispatchReward(this, rewardItem) }
        )
    }

    companion object {
        /**
         * Called when the user earns a reward.
         * Reports video completion and the reward to GMA.
         */
        internal fun dispatchReward(wrapper: RewardedInterstitialMediatedAd, rewardItem: RewardItem) {
            SoltaLinAdapter.logDebug("[RewardedInterstitial] User earned reward: ${rewardItem.amount} ${rewardItem.type}")

            // Video completion is reported only when a reward is earned, and always just before
            // onUserEarnedReward.
            wrapper.rewardedCallback?.onVideoComplete()
            wrapper.rewardedCallback?.onUserEarnedReward(rewardItem)
        }
    }
}
