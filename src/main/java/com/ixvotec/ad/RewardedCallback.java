/*
 * Full-screen callback that RewardedLoadListener attaches to each rewarded ad it loads. It updates
 * the manager's state through static accessors, logs attempt, success and fail events, requests
 * the next load after a dismissal or failure, and reports the end of the video with the earned
 * flag through a task on the GL thread.
 */
package com.ixvotec.ad;

import android.util.Log;

import com.ixvotec.util.NativeUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;

import org.cocos2dx.lib.Cocos2dxHelper;

class RewardedCallback extends FullScreenContentCallback {
    final RewardedLoadListener loadListener;

    RewardedCallback(RewardedLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onAdClicked() {
        Log.d("GoogleAdManager", "Rv Ad was clicked.");
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("GoogleAdManager", "Rv Ad was dismissed.");
        // Raised before the success event is built, so that event's count includes this ad.
        GoogleAdManager.setRewardedShowCount(loadListener.manager, GoogleAdManager.getRewardedShowCount(loadListener.manager) + 1);
        NativeUtil.setAdCooldown();
        String myJson = NativeUtil.getPhoenixAttributesJsonString();
        String jsonStr = GoogleAdManager.rewardedEventJson(loadListener.manager, myJson, "success", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_success", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", jsonStr);
        // The next load is requested first and the gate skips it while a load is in flight; the ad
        // is cleared after rewardedEventJson has read its response info.
        loadListener.manager.RequestRewardedVideo(loadListener.activity);
        GoogleAdManager.setRewardedShowing(loadListener.manager, false);
        GoogleAdManager.setRewardedAd(loadListener.manager, null);
        Cocos2dxHelper.runOnGLThread(new RewardedDismissTask(this));
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GoogleAdManager", "Rv Ad failed to show.");
        String myJson = NativeUtil.getPhoenixAttributesJsonString();
        String jsonStr = GoogleAdManager.rewardedEventJson(loadListener.manager, myJson, "fail", adError.getMessage());
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_fail", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", jsonStr);
        // Same order as on dismissal, but a failed show leaves the show count unchanged.
        loadListener.manager.RequestRewardedVideo(loadListener.activity);
        GoogleAdManager.setRewardedShowing(loadListener.manager, false);
        GoogleAdManager.setRewardedAd(loadListener.manager, null);
        Cocos2dxHelper.runOnGLThread(new RewardedFailTask(this));
    }

    @Override
    public void onAdImpression() {
        Log.d("GoogleAdManager", "Rv Ad recorded an impression.");
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("GoogleAdManager", "Rv Ad showed fullscreen content.");
        // Showing and the show time are set before the attempt event, whose ad_wait_time is
        // measured to this time.
        GoogleAdManager.setRewardedShowing(loadListener.manager, true);
        GoogleAdManager.setRewardedShowTime(loadListener.manager, System.currentTimeMillis());
        String myJson = NativeUtil.getPhoenixAttributesJsonString();
        String jsonStr = GoogleAdManager.rewardedEventJson(loadListener.manager, myJson, "attempt", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_attempt", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", jsonStr);
    }
}
