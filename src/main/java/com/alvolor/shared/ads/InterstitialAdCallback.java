/*
 * Handles the SDK events for one shown interstitial. It holds the manager, the ad, its unit id and
 * the paid-value holder created in showPreloadedInterstitial. The dismiss and failure handlers
 * post to the manager's main handler. There they log a "success" or "fail" event, clear the
 * showing flag and queue nativeOnAdHidden(true) through NorvanexEngine.runOnGLThread; the failure
 * handler also requests another interstitial. onAdPaid stores the value for later events and sends
 * a JSON revenue record to KaTenjin. The other events only write to the log.
 */
package com.alvolor.shared.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.alvolor.shared.analytics.KaTenjin;

import dev.norvanex.lib.NorvanexEngine;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class InterstitialAdCallback implements InterstitialAdEventCallback {
    final GoogleAdManager manager;
    final InterstitialAd ad;
    final String adUnitId;
    /**
     * Shared with the manager's "attempt" log; onAdPaid fills it, so later success or fail events
     * include the value once a paid event has arrived.
     */
    final AtomicReference<AdValue> paidValue;

    InterstitialAdCallback(GoogleAdManager manager,
                           InterstitialAd ad,
                           String adUnitId,
                           AtomicReference<AdValue> paidValue) {
        this.manager = manager;
        this.ad = ad;
        this.adUnitId = adUnitId;
        this.paidValue = paidValue;
    }

    @Override
    public void onAdClicked() {
        Log.d("GoogleAdManager", "The int ad was clicked.");
    }

    @Override
    public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
        // Order on failure: log the error message, clear the showing flag, then call
        // RequestInterstitial. That call starts a preloader only if none has been started
        // successfully before. Only after these steps is the native side notified.
        GoogleAdManager.getMainHandler(manager).post(() -> {
            Log.d("GoogleAdManager", "The int ad failed to show.");
            GoogleAdManager.notifyInterstitialEvent(
                    manager,
                    "fail",
                    fullScreenContentError.getMessage(),
                    ad,
                    adUnitId,
                    paidValue.get()
            );
            GoogleAdManager.getInterstitialShowing(manager).set(false);
            manager.RequestInterstitial();
            NorvanexEngine.runOnGLThread(new InterstitialFailedRunnable(this));
        });
    }

    @Override
    public void onAdImpression() {
        Log.d("GoogleAdManager", "The int ad recorded an impression.");
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        GoogleAdManager.getMainHandler(manager).post(() -> {
            Log.d("GoogleAdManager", "The int ad was dismissed.");
            // The count is incremented before logging, so the first dismissal logs count=1.
            GoogleAdManager.setInterstitialCount(
                    manager,
                    GoogleAdManager.getInterstitialCount(manager) + 1
            );
            // Interstitial dismissal passes false here; the rewarded callback passes true.
            KaAdsUtil.nativeResetIntTimer(false);
            GoogleAdManager.notifyInterstitialEvent(
                    manager,
                    "success",
                    "",
                    ad,
                    adUnitId,
                    paidValue.get()
            );
            GoogleAdManager.getInterstitialShowing(manager).set(false);
            NorvanexEngine.runOnGLThread(new InterstitialDismissedRunnable(this));
        });
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("GoogleAdManager", "The int ad was shown.");
    }

    @Override
    public void onAdPaid(AdValue adValue) {
        // Stored at once, before posting, so events logged later on the main thread see this
        // value.
        paidValue.set(adValue);
        GoogleAdManager.getMainHandler(manager).post(() -> {
            Activity currentActivity = GoogleAdManager.getActivityRef().get();
            // If the activity is gone, the JSON record is skipped, but the value is still kept in
            // paidValue.
            if (!GoogleAdManager.checkActivityValid(manager, currentActivity)) {
                return;
            }

            // Revenue in whole currency units; for example, 25,000 micros gives 0.025.
            double revenue = adValue.getValueMicros() / 1e6;

            JSONObject obj = new JSONObject();
            try {
                ResponseInfo responseInfo = ad.getResponseInfo();
                AdSourceResponseInfo sourceInfo =
                        responseInfo != null ? responseInfo.getLoadedAdSourceResponseInfo() : null;

                obj.put("creative_id", responseInfo != null ? responseInfo.getResponseId() : "");
                obj.put("placement", sourceInfo != null ? sourceInfo.getInstanceName() : "");
                obj.put("ad_revenue_currency", adValue.getCurrencyCode());
                obj.put("format", "interstitial");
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
                // A JSONException is rethrown unchecked inside the main-thread runnable.
                throw new RuntimeException(e);
            }
        });
    }
}
