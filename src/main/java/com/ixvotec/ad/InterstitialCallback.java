/*
 * Full-screen callback that InterstitialLoadListener attaches to each ad it loads. It updates the
 * manager's state through GoogleAdManager's static accessors, logs attempt, success and fail
 * events, requests the next load after a dismissal or failure, and hands the end of the ad to the
 * engine through a task on the GL thread.
 */
package com.ixvotec.ad;

import android.util.Log;

import com.ixvotec.util.NativeUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;

import org.cocos2dx.lib.Cocos2dxHelper;

class InterstitialCallback extends FullScreenContentCallback {
    final InterstitialLoadListener loadListener;

    InterstitialCallback(InterstitialLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onAdClicked() {
        Log.d("GoogleAdManager", "The int ad was clicked.");
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("GoogleAdManager", "The int ad was dismissed.");
        // The show count rises before the success event is built, so that event's count includes
        // this ad.
        GoogleAdManager.setInterstitialShowCount(loadListener.manager, GoogleAdManager.getInterstitialShowCount(loadListener.manager) + 1);
        NativeUtil.setAdCooldown();
        String myJson = NativeUtil.getPhoenixAttributesJsonString();
        String jsonStr = GoogleAdManager.interstitialEventJson(loadListener.manager, myJson, "success", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_success", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", jsonStr);
        // The next load is requested before the ad is cleared, and RequestInterstitial's gate
        // skips it if a load is already in flight; the event JSON has already read the ad's
        // response info, so clearing it here comes after its last use.
        loadListener.manager.RequestInterstitial(loadListener.activity);
        GoogleAdManager.setInterstitialAd(loadListener.manager, null);
        GoogleAdManager.setInterstitialShowing(loadListener.manager, false);
        Cocos2dxHelper.runOnGLThread(new InterstitialDismissTask(this));
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GoogleAdManager", "The int ad failed to show.");
        String myJson = NativeUtil.getPhoenixAttributesJsonString();
        String jsonStr = GoogleAdManager.interstitialEventJson(loadListener.manager, myJson, "fail", adError.getMessage());
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_fail", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", jsonStr);
        // Same order as on dismissal, except that a failed show leaves the show count unchanged.
        loadListener.manager.RequestInterstitial(loadListener.activity);
        GoogleAdManager.setInterstitialAd(loadListener.manager, null);
        GoogleAdManager.setInterstitialShowing(loadListener.manager, false);
        Cocos2dxHelper.runOnGLThread(new InterstitialFailTask(this));
    }

    @Override
    public void onAdImpression() {
        Log.d("GoogleAdManager", "The int ad recorded an impression.");
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("GoogleAdManager", "The int ad was shown.");
        // Showing and the show time are set before the attempt event, whose ad_wait_time is
        // measured to this time.
        GoogleAdManager.setInterstitialShowing(loadListener.manager, true);
        GoogleAdManager.setInterstitialShowTime(loadListener.manager, System.currentTimeMillis());
        String myJson = NativeUtil.getPhoenixAttributesJsonString();
        String jsonStr = GoogleAdManager.interstitialEventJson(loadListener.manager, myJson, "attempt", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_attempt", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", jsonStr);
    }
}
