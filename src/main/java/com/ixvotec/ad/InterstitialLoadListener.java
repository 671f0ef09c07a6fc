/*
 * Load callback for a single AdManagerInterstitialAd request. On success it stores the ad in the
 * manager, resets the retry count, reopens the request gate and attaches InterstitialCallback and
 * a paid-event listener. On failure it clears the ad, records the error, reopens the gate and
 * schedules InterstitialReloadTask with exponential backoff. Paid events report revenue to Tenjin
 * and to analytics.
 */
package com.ixvotec.ad;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.tenjin.android.TenjinSDK;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class InterstitialLoadListener extends AdManagerInterstitialAdLoadCallback {
    final GoogleAdManager manager;
    final Activity activity;

    InterstitialLoadListener(GoogleAdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Handle the error.
        Log.d("GoogleAdManager", loadAdError.getMessage());
        GoogleAdManager.setInterstitialAd(manager, null);
        GoogleAdManager.setInterstitialLoadError(manager, loadAdError);
        // The gate reopens before the retry fires, so the delayed RequestInterstitial can start a
        // load.
        GoogleAdManager.setInterstitialCanRequest(manager, true);
        GoogleAdManager.setInterstitialRetryCount(manager, GoogleAdManager.getInterstitialRetryCount(manager) + 1);
        GoogleAdManager.setInterstitialRequested(manager, false);
        long step = GoogleAdManager.getInterstitialRetryCount(manager);
        // Example: the first failure waits 2 s, the third 8 s, and the sixth and later 64 s;
        // Handler() posts on the looper of the thread that delivers this callback.
        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, step)));
        new Handler().postDelayed(new InterstitialReloadTask(this), delay);
    }

    @Override
    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
        Log.d("GoogleAdManager", "Ad was loaded.");
        GoogleAdManager.setInterstitialAd(manager, interstitialAd);
        GoogleAdManager.setInterstitialLoadTime(manager, System.currentTimeMillis());
        GoogleAdManager.setInterstitialLoadError(manager, null);
        // A success resets the backoff, so the next failure starts again at 2 s.
        GoogleAdManager.setInterstitialRetryCount(manager, 0);
        GoogleAdManager.setInterstitialRequested(manager, false);
        GoogleAdManager.setInterstitialCanRequest(manager, true);
        // Attached to the ad just stored; InterstitialCallback reaches the manager and Activity
        // through this listener.
        GoogleAdManager.getInterstitialAd(manager).setFullScreenContentCallback(new InterstitialCallback(this));
        GoogleAdManager.getInterstitialAd(manager).setOnPaidEventListener(adValue -> onInterstitialPaid(activity, adValue, interstitialAd));
    }

    /**
     * Response info comes from the ad that fired, not from the one currently held by the manager.
     */
    private void onInterstitialPaid(Activity activity, AdValue adValue, AdManagerInterstitialAd interstitialAd) {
        GoogleAdManager.setInterstitialAdValue(manager, adValue);
        TenjinSDK tenjin = TenjinSDK.getInstance(activity, "YOUR_TENJIN_API_KEY");

        // Turns micros into currency units, e.g. 2500 micros gives 0.0025; a JSONException below
        // is rethrown unchecked.
        double dValue = (double) adValue.getValueMicros() / 1000000;
        JSONObject json = new JSONObject();
        try {
            json.put("creative_id", interstitialAd.getResponseInfo().getResponseId());
            json.put("placement", interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName());
            json.put("ad_revenue_currency", adValue.getCurrencyCode());
            json.put("format", "interstitial");
            json.put("revenue_precision", adValue.getPrecisionType());
            json.put("ad_unit_id", interstitialAd.getAdUnitId());
            json.put("revenue", dValue);
            json.put("network_name", GoogleAdManager.getAdNetworkName(interstitialAd.getResponseInfo().getMediationAdapterClassName()));
            json.put("network_placement", "");
            json.put("country", "");
            Log.d("tenjinLog", "json: " + json);
            tenjin.eventAdImpressionAppLovin(json);

            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_AD_PAID", json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
