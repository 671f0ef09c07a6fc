/*
 * Drives one AppLovin MAX interstitial ad unit through load, retry, show and analytics reporting.
 * initInterstitialAd must run first, because every other path uses the ad object it creates with
 * this class as listener. requestAd starts loads, gated by canRequest and isPaused. The MAX
 * callbacks then reset those flags, retry failures with backoff, and queue the next load after an
 * ad closes or fails to show. Display attempts, closes and display failures are logged through
 * logAdRevenueEvent. The game is told on its GL thread whenever an ad ends or cannot be shown.
 */
package com.alvolor.shared.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.unity3d.services.core.properties.ClientProperties;

import dev.norvanex.lib.NorvanexActivity;
import dev.norvanex.lib.NorvanexEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApplovinInterstitialHandler implements MaxAdListener, Application.ActivityLifecycleCallbacks {
    private MaxInterstitialAd interstitialAd = null;
    /**
     * Set by the first initInterstitialAd call only; it picks the waterfall label and unit ID
     * reported in analytics.
     */
    private ApplovinInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT adUnitType;

    /**
     * Counts load failures since the last successful load and sets the retry delay in
     * onAdLoadFailed.
     */
    private int consecutiveLoadFailures = 0;
    private boolean isShowing = false;
    private boolean keepLoadingInBackground = false;
    /**
     * isRequesting means a load is wanted, even when it is blocked. canRequest is false while a
     * load is in flight, and isPaused is true while the activity is paused.
     */
    private boolean isRequesting = false;
    private MaxError lastLoadError;
    private boolean canRequest = true;
    private boolean isPaused = false;
    /**
     * Incremented on each close before logging, so the first successful impression is reported
     * with count 1.
     */
    private int impressionCount = 0;

    /**
     * Timestamps in milliseconds; logAdRevenueEvent reports the gaps between them in seconds.
     */
    private long requestStartTime = 0;
    private long loadedTime = 0;
    private long displayStartTime = 0;

    private String source = "";

    /**
     * Analytics context from the latest showInterstitial call; the text "null" is logged until a
     * call supplies real values.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";

    private interface ParamConsumer {
        void accept(Object key, Object value);
    }

    /**
     * A null list or key adds nothing. A null value is written as empty, so the entry is kept as
     * "key=".
     */
    private static void appendNonNullParam(ArrayList<String> list, String key, Object value) {
        if (list == null || key == null) {
            return;
        }

        list.add(key + "=" + (value == null ? "" : String.valueOf(value)));
    }

    private void logAdRevenueEvent(MaxAd ad, String state, String errorMessage) {

        ArrayList<String> params = new ArrayList<>();
        // Each entry becomes a "key=value" string in insertion order, and the list is handed to
        // the native logger as a String array.
        ParamConsumer param = (key, value) -> appendNonNullParam(params, (String) key, value);
        Integer defaultValue = 0;

        String waterFallType = "notMultiAd";
        String adUnit = "";
        String adUnitId = "";
        boolean isMultiAd = true;

        // INT_NO_MULTI and any other unlisted type are reported with multi_ad_status false. The
        // three tiered units keep it true and report their tier as the waterfall type.
        switch (adUnitType) {
            case INT_NO_MULTI:
                adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
                isMultiAd = false;
                adUnit = "";
                break;

            case INT_HIGH:
                adUnit = "High Network";
                waterFallType = "high";
                adUnitId = "YOUR_INTERSTITIAL_HIGH_AD_UNIT_ID";
                break;

            case INT_MED:
                adUnit = "Med Network";
                waterFallType = "med";
                adUnitId = "YOUR_INTERSTITIAL_MED_AD_UNIT_ID";
                break;

            case INT_LOW:
                adUnit = "Low Network";
                waterFallType = "low";
                adUnitId = "YOUR_INTERSTITIAL_LOW_AD_UNIT_ID";
                break;

            default:
                adUnit = "";
                isMultiAd = false;
                adUnitId = "";
                break;
        }

        param.accept("waterfall_type", waterFallType);
        param.accept("ad_unit_id", adUnitId);
        // Filled only when the shown ad was requested as a rough fallback, reading for example
        // "Rough | High Network=" followed by the network name.
        param.accept("multi_ad_fallback", roughFallbackEnabled ? "Rough | " + adUnit + "=" + (ad != null ? ad.getNetworkName() : "") : "");
        param.accept("multi_ad_status", isMultiAd);
        if (ad != null) {
            param.accept("network", ad.getNetworkName());
            // Revenue is scaled by 1000 as a float, so a revenue of 0.0025 is logged as 2.5.
            param.accept("value", (float) (ad.getRevenue() * 1000.0f));
        } else {
            param.accept("network", "");
            param.accept("value", "");
        }
        param.accept("state", state);
        if ("fail".equals(state)) {
            param.accept("error_string", errorMessage);
        }
        param.accept("source", source);
        param.accept("count", impressionCount);
        if ("success".equals(state)) {
            param.accept("coin_gain", defaultValue);
            param.accept("coin_spend", defaultValue);
            param.accept("gem_gain", defaultValue);
            param.accept("gem_spend", defaultValue);
            param.accept("ticket_gain", defaultValue);
            param.accept("ticket_spend", defaultValue);
        }
        param.accept("game_mode", gameMode);
        param.accept("song_name", songName);
        param.accept("music_id", musicId);
        // An ad loaded 1500 ms after its request gives ad_fill_time 1.5. Both gaps use the latest
        // stored timestamps, which requestAd and onAdLoaded overwrite on each call.
        param.accept("ad_fill_time", (loadedTime - requestStartTime) / 1000.0f);
        param.accept("ad_wait_time", (displayStartTime - loadedTime) / 1000.0f);

        KaAdsUtil.nativeLogPhoenixEventByArray("LTV_Ad_Interstitial", params.toArray(new String[0]));

    }

    private boolean isRoughFallbackNetwork(String networkName) {
        String fallbackNetworks = KaAdsConfig.getRoughFallbackInt();
        // The configured list is split on commas and each item is compared exactly, so a space
        // around a name becomes part of it and stops it matching.
        String[] items = fallbackNetworks.split(",");

        for (String fallback : items) {
            if (0 == fallback.compareTo(networkName))
                return true;
        }
        return false;
    }

    private final String amazonAdSlotId = "YOUR_AMAZON_INTERSTITIAL_SLOT_ID";
    private boolean isFirstAmazonRequest = true;

    private boolean isFallbackNetwork = false;
    private boolean roughFallbackEnabled = false;
    private MaxAd loadedAd = null;

    /**
     * Only the first call builds the ad and registers this handler as its listener. Later calls
     * change nothing, including the stored unit type.
     */
    void initInterstitialAd(MaxAdRevenueListener adRevenueListener, String adUnitId, ApplovinInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT adUnitType) {
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitId, NorvanexActivity.getContext());
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(adRevenueListener);

            this.adUnitType = adUnitType;
        }
    }

    public boolean getIsFallbackNetwork() {
        return isFallbackNetwork;
    }

    /**
     * Checks in order: a wanted load, then the last load error with each network's error and load
     * state from its waterfall, else "unknown". A successful load clears the stored error.
     */
    public String getLoadFailedMessage() {
        String msg;

        if (isRequesting) {
            msg = "Ad is requesting";
        } else if (lastLoadError != null) {
            msg = "No fill, code:" + lastLoadError.getCode();
            msg += " msg:" + lastLoadError.getMessage();
            MaxAdWaterfallInfo maxAdWaterfallInfo = lastLoadError.getWaterfall();
            if (maxAdWaterfallInfo != null) {
                List<MaxNetworkResponseInfo> maxNetworkResponseInfos = maxAdWaterfallInfo.getNetworkResponses();
                for (MaxNetworkResponseInfo responseInfo : maxNetworkResponseInfos) {
                    msg += " error:" + responseInfo.getError() + " adLoadState:" + responseInfo.getAdLoadState();
                }
            }
        } else {
            msg = "unknown";
        }

        return msg;
    }

    public MaxAd getLoadedAdInfo() {
        return loadedAd;
    }

    /**
     * Needs initInterstitialAd to have run, because the ad object starts as null.
     */
    public boolean hasInterstitial() {
        return interstitialAd.isReady();
    }

    public boolean isPlayingAd() {
        return isShowing;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Only blocks new loads; a load already in flight carries on, and requestAd starts nothing
        // while paused.
        if (!keepLoadingInBackground) {
            this.isPaused = true;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        isPaused = false;
        // Restarts a load that requestAd held back while paused. If a load is still in flight, its
        // callbacks carry on instead.
        if (isRequesting && canRequest) {
            requestAd();
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A replacement is requested after logging. The native side is still told the ad closed, so the
        // game does not wait on a failed ad.
        logAdRevenueEvent(ad, "fail", error.getMessage());
        requestAd();

        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KaAdsUtil.nativeOnAdHidden(true);
            }
        });
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // Stays true until onAdHidden; a display failure never sets it.
        isShowing = true;
        displayStartTime = System.currentTimeMillis();
        logAdRevenueEvent(ad, "attempt", "");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        KaAdsUtil.nativeResetIntTimer(false); //Keep false here.
        isShowing = false;
        impressionCount += 1;
        logAdRevenueEvent(ad, "success", "");
        // The next ad is requested right after closing, so one can be ready for the following
        // show.
        requestAd();

        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KaAdsUtil.nativeOnAdHidden(true);
            }
        });
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        this.consecutiveLoadFailures++;
        // Freeing canRequest lets the scheduled retry start a new load.
        this.canRequest = true;
        this.isRequesting = false;

        // Exponential backoff, capped at 2^6 seconds
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, consecutiveLoadFailures)));
        lastLoadError = error;

        // One failure waits 2 s, three wait 8 s, and six or more wait 64 s. This Handler posts to
        // the looper of the thread that delivered the callback.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, delayMs);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        this.consecutiveLoadFailures = 0;
        this.isRequesting = false;
        this.canRequest = true;

        loadedTime = System.currentTimeMillis();

        lastLoadError = null;
        loadedAd = ad;
        // Records whether the filling network appears in the rough-fallback list from KaAdsConfig.
        isFallbackNetwork = isRoughFallbackNetwork(ad.getNetworkName());
    }

    public void requestAd() {
        // Set even when the load is blocked, so a later resume can pick the request up. The
        // request time is overwritten on every call.
        this.isRequesting = true;
        requestStartTime = System.currentTimeMillis();

        if (!this.canRequest || this.isPaused) {
            return;
        }

        this.canRequest = false;

        // Only the first load goes through an Amazon bid. Its response or error is attached to the
        // MAX ad as a local extra before loadAd, so that load waits for the bid either way. Later
        // loads go to MAX directly.
        if (isFirstAmazonRequest) {
            isFirstAmazonRequest = false;
            DTBAdRequest loader = new DTBAdRequest(ClientProperties.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonAdSlotId));
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    interstitialAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse adResponse) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                    interstitialAd.loadAd();
                }
            });
        } else {
            interstitialAd.loadAd();
        }
    }

    public void showInterstitial(String _source, String _gameMode, String _songName, String _musicId, boolean _isRough) {
        // Context is stored whether or not an ad is ready. Source and the rough flag change only
        // when an ad is actually shown.
        gameMode = _gameMode;
        songName = _songName;
        musicId = _musicId;

        if (interstitialAd.isReady()) {
            source = _source;
            roughFallbackEnabled = _isRough;
            interstitialAd.showAd();
        } else {
            // No ad is ready, so the game is told at once that the ad closed rather than waiting
            // for a callback.
            NorvanexEngine.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    KaAdsUtil.nativeOnAdHidden(true);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
