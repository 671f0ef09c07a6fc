package callbacks

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import net.soltalin.sdk.adapter.SoltaLinAdapter
import net.soltalin.sdk.adapter.SoltaLinRewardedAd

/**
 * Reports a rewarded ad's earned reward to GMA: video completion, then the reward.
 */
class RewardedShowCallback(private val rewardedAd: SoltaLinRewardedAd) : OnUserEarnedRewardListener {
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        SoltaLinAdapter.logDebug("[Rewarded] User earned reward: ${rewardItem.amount} ${rewardItem.type}")
        rewardedAd.rewardedCallback?.onVideoComplete()
        rewardedAd.rewardedCallback?.onUserEarnedReward(rewardItem)
    }
}
