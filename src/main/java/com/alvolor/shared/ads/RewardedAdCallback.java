/*
 * Handles the SDK events for one shown rewarded ad, sharing the paid-value holder created in
 * showPreloadedRewarded. The dismiss and failure handlers post to the manager's main handler.
 * There they log a "success" or "fail" event through notifyRewardedEvent and clear the rewarded
 * showing flag. They then queue a runnable that passes the manager's rewardEarned flag to
 * nativeOnAdHidden; the failure handler also requests another rewarded ad. onAdPaid stores the
 * value and sends a JSON revenue record with format "rewarded" to KaTenjin. The other events only
 * write to the log.
 */
package com.alvolor.shared.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.alvolor.shared.analytics.KaTenjin;

import dev.norvanex.lib.NorvanexEngine;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class RewardedAdCallback implements RewardedAdEventCallback {
    final GoogleAdManager manager;
    final RewardedAd ad;
    final String adUnitId;
    /**
     * Filled by onAdPaid and read when the success or fail event is logged, so those events carry
     * the paid value once it has arrived.
     */
    final AtomicReference<AdValue> paidValue;

    RewardedAdCallback(GoogleAdManager manager,
                       RewardedAd ad,
                       String adUnitId,
                       AtomicReference<AdValue> paidValue) {
        this.manager = manager;
        this.ad = ad;
        this.adUnitId = adUnitId;
        this.paidValue = paidValue;
    }

    @Override
    public void onAdClicked() {
        Log.d("GoogleAdManager", "Rv Ad was clicked.");
    }

    @Override
    public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
        GoogleAdManager.getMainHandler(manager).post(() -> {
            Log.d("GoogleAdManager", "Rv Ad failed to show.");
            // Logs first, then clears the showing flag and calls RequestRewardedVideo, which
            // starts a preloader only if none has been started successfully. The native side hears
            // last, through RewardedFailedRunnable.
            GoogleAdManager.notifyRewardedEvent(
                    manager,
                    "fail",
                    fullScreenContentError.getMessage(),
                    ad,
                    adUnitId,
                    paidValue.get()
            );

            GoogleAdManager.getRewardedShowing(manager).set(false);
            manager.RequestRewardedVideo();
            NorvanexEngine.runOnGLThread(new RewardedFailedRunnable(this));
        });
    }

    @Override
    public void onAdImpression() {
        Log.d("GoogleAdManager", "Rv Ad recorded an impression.");
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        GoogleAdManager.getMainHandler(manager).post(() -> {
            Log.d("GoogleAdManager", "Rv Ad was dismissed.");
            // The count is incremented before the success event, so the first dismissal logs
            // count=1.
            GoogleAdManager.setRewardedCount(
                    manager,
                    GoogleAdManager.getRewardedCount(manager) + 1
            );
            // Rewarded dismissal passes true here, where the interstitial callback passes false.
            KaAdsUtil.nativeResetIntTimer(true);
            // The success event splits the stored coin, gem and ticket amounts into gain and spend
            // fields.
            GoogleAdManager.notifyRewardedEvent(
                    manager,
                    "success",
                    "",
                    ad,
                    adUnitId,
                    paidValue.get()
            );

            GoogleAdManager.getRewardedShowing(manager).set(false);
            NorvanexEngine.runOnGLThread(new RewardedDismissedRunnable(this));
        });
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("GoogleAdManager", "Rv Ad showed fullscreen content.");
    }

    @Override
    public void onAdPaid(AdValue adValue) {
        // Stored before posting, so events logged later on the main thread include this value.
        paidValue.set(adValue);
        GoogleAdManager.getMainHandler(manager).post(() -> {
            Activity currentActivity = GoogleAdManager.getActivityRef().get();
            // If the activity is gone, the JSON record is not sent, though the value stays stored.
            if (!GoogleAdManager.checkActivityValid(manager, currentActivity)) {
                return;
            }

            // Micros divided by one million; for example, 1,500,000 micros gives 1.5.
            double revenue = adValue.getValueMicros() / 1e6;

            JSONObject obj = new JSONObject();
            try {
                ResponseInfo responseInfo = ad.getResponseInfo();
                AdSourceResponseInfo sourceInfo =
                        responseInfo != null ? responseInfo.getLoadedAdSourceResponseInfo() : null;

                obj.put("creative_id", responseInfo != null ? responseInfo.getResponseId() : "");
                obj.put("placement", sourceInfo != null ? sourceInfo.getInstanceName() : "");
                obj.put("ad_revenue_currency", adValue.getCurrencyCode());
                obj.put("format", "rewarded");
                obj.put("revenue_precision", adValue.getPrecisionType());
                obj.put("ad_unit_id", adUnitId);
                obj.put("revenue", revenue);

                String networkName = GoogleAdManager.getAdNetworkName(
                        responseInfo != null ? responseInfo.getAdapterClassName() : "");
                obj.put("network_name", networkName);
                obj.put("network_placement", "");
                obj.put("country", "");

                Log.d("tenjinLog", "json: " + obj);

                KaTenjin.logAdImpressionAppLovin(obj);
            } catch (JSONException e) {
                // A JSONException becomes an unchecked exception on the main thread.
                throw new RuntimeException(e);
            }
        });
    }
}
