/*
 * Wraps one AppLovin MAX interstitial ad unit: it loads ads, retries after failures, shows them,
 * and reports each display attempt, success or failure as analytics events. requestAd starts a
 * load, and the listener callbacks clear the loading and requesting flags. A failed load schedules
 * another requestAd with growing delays, and a closed or failed display immediately asks for the
 * next ad. Activity pause and resume toggle the foreground flag, so a request made while paused is
 * held and replayed on resume. Timestamps from request, load and display feed the fill-time and
 * wait-time analytics fields.
 */
package com.ixvotec.ad;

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
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.util.NativeUtil;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.unity3d.services.core.properties.ClientProperties;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class ApplovinInterstitialHandler implements MaxAdListener, Application.ActivityLifecycleCallbacks {
    private MaxInterstitialAd interstitialAd;
    private final String amazonSlotId;
    /**
     * Consecutive load failures; sets the retry delay and is reset to zero by a successful load.
     */
    private int failCount;
    private boolean playing;
    private boolean allowBackgroundRequest;
    /**
     * True from any requestAd call until a load succeeds or fails, even if the call was held back
     * while backgrounded; onActivityResumed uses it to replay the request.
     */
    private boolean requesting;
    /**
     * True only while a load is actually in flight, so overlapping loads are not started.
     */
    private boolean loading;
    private boolean foreground;
    private int shownCount;
    private long requestStartTime;
    private long loadedTime;
    private long displayedTime;
    private String source;
    private String gameMode,songName,musicId;
    private MaxError lastError;
    private boolean fallbackNetwork;
    private MaxAd loadedAd;
    private ApplovinInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT adUnitType;
    /**
     * Set by the most recent showInterstitial that found a ready ad; adds the fallback description
     * to the analytics.
     */
    private boolean roughMode;
    private boolean firstLoad; // only the first request goes through Amazon



    /**
     * Merges the caller's attribute JSON with ad-unit, network, revenue, game-context and timing
     * fields. If the attribute string cannot be parsed, the exception is swallowed and "{}" is
     * returned. A later failure returns whatever was added before it.
     */
    private String buildAnalyticsJson(MaxAd ad, String analyticsAttributesJson, String state, String message){
        JSONObject data = new JSONObject();
        try {
            data = new JSONObject(analyticsAttributesJson);
            boolean bNoMulti = true;
            String adUnitId = "";
            String waterfall = "notMultiAd";
            String network = "";
            // The enum set in createInterstitial picks the reported unit id and waterfall label.
            // Only the three multi-unit tiers report multi_ad_status as true and fill in a network
            // label.
            switch (adUnitType){
                case INT_HIGH: {
                    adUnitId = "YOUR_MAX_INT_HIGH_AD_UNIT_ID";
                    waterfall = "high";
                    network = "High Network";
                    break;
                }
                case INT_MED: {
                    adUnitId = "YOUR_MAX_INT_MED_AD_UNIT_ID";
                    waterfall = "med";
                    network = "Med Network";
                    break;
                }
                case INT_LOW: {
                    adUnitId = "YOUR_MAX_INT_LOW_AD_UNIT_ID";
                    waterfall = "low";
                    network = "Low Network";
                    break;
                }
                case INT_NO_MULTI: {
                    adUnitId = "YOUR_MAX_INT_AD_UNIT_ID";
                    waterfall = "notMultiAd";
                    bNoMulti = false;
                    break;
                }
                default: {
                    bNoMulti = false;
                    break;
                }
            }
            data.put("waterfall_type",waterfall);
            data.put("ad_unit_id", adUnitId);
            data.put("multi_ad_fallback", roughMode ? "Rough | " + network + "=" + ad.getNetworkName() : "");
            data.put("multi_ad_status",bNoMulti);
            data.put("network",ad.getNetworkName());
            data.put("state",state);
            // Revenue scaled by 1000, e.g. a revenue of 0.0025 is reported as 2.5.
            data.put("value",(float)(ad.getRevenue() * 1000));
            if (state == "fail") {
                data.put("error_string",message);
            }
            data.put("source", source);
            data.put("count", shownCount);
            if (state == "success") {
                data.put("coin_gain", 0);
                data.put("coin_spend", 0);
                data.put("gem_gain", 0);
                data.put("gem_spend", 0);
                data.put("ticket_gain", 0);
                data.put("ticket_spend", 0);
            }
            data.put("game_mode", gameMode);
            data.put("song_name", songName);
            data.put("music_id", musicId);
            // Millisecond differences converted to seconds, e.g. requested at 1000 and loaded at
            // 3500 gives 2.5. requestAd rewrites requestStartTime on every call, including the
            // call made after an ad closes.
            float adFillTime = (loadedTime - requestStartTime)/1000.0f;
            float adWaitTime = (displayedTime - loadedTime)/1000.0f;
            data.put("ad_fill_time", adFillTime);
            data.put("ad_wait_time", adWaitTime);
        }
        catch (Exception ex) {} // fail silently
        return data.toString();
    }
    /**
     * Matches the network name exactly against a comma-separated flight setting, with no trimming.
     * " NetA" does not match "NetA". An empty setting splits into a single empty entry, so no
     * non-empty name matches.
     */
    private boolean isInFallbackList(String tag){
        String roughModeFallbackArrayList = FlightHelper.getFlightValue("MultiAdConfig", "roughmodefallbackInt", "value", "");
        String[] split = roughModeFallbackArrayList.split(",");
        for (String str : split) {
            if(str.compareTo(tag) == 0){return true;}
        }
        return false;
    }

    public ApplovinInterstitialHandler() {
        amazonSlotId = "YOUR_AMAZON_INTERSTITIAL_SLOT_ID";
        interstitialAd = null;
        failCount = 0;
        this.playing = false;
        this.allowBackgroundRequest = false;
        this.requesting = false;
        this.loading = false;
        this.foreground = true;
        this.shownCount = 0;
        this.requestStartTime = 0;
        this.loadedTime = 0;
        this.displayedTime = 0;
        this.roughMode = false;
        this.source = "";
        this.gameMode = "null";
        this.songName = "null";
        this.musicId = "null";
        fallbackNetwork = false;
        loadedAd = null;
        firstLoad = true;

    }
    /**
     * Only the first call builds the ad and records the tier; later calls are ignored, including a
     * different adUnitId or adType. The revenue listener is the manager, while load and display
     * events come back to this handler.
     */
    void createInterstitial(ApplovinManager manager, String adUnitId, ApplovinInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT adType) {
        if (interstitialAd==null){
            interstitialAd = new MaxInterstitialAd( adUnitId, AppActivity.getActivityRef() );
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(manager);
            adUnitType = adType;
        }
    }
    public boolean getIsFallbackNetwork(){
        return fallbackNetwork;
    }
    /**
     * Describes the last load failure for callers. While a request is pending it reports that
     * instead. After a success lastError is cleared, so the result is "unknown". Each waterfall
     * network response adds its error and load state.
     */
    public String getLoadFailedMessage() {
        if (!requesting) {
            if (lastError != null) {
                String message = "" + "No fill, code:" + lastError.getCode();
                message += " msg:" + lastError.getMessage();
                MaxAdWaterfallInfo waterfallInfo = lastError.getWaterfall();
                if (waterfallInfo != null) {
                    List<MaxNetworkResponseInfo> infos = waterfallInfo.getNetworkResponses();
                    Iterator<MaxNetworkResponseInfo> iterator = infos.iterator();
                    while (iterator.hasNext()) {
                        MaxNetworkResponseInfo info = iterator.next();
                        message += " error:" + info.getError() + " adLoadState:" + info.getAdLoadState();
                    }
                }
                return message;
            } else {
                return "unknown";
            }
        } else {
            return "Ad is requesting";
        }
    }
    public MaxAd getLoadedAdInfo() {return loadedAd;}
    public boolean hasInterstitial() {
        // Requires createInterstitial to have run first, since the ad is built there.
        return interstitialAd.isReady();

    }

    public boolean isPlayingAd() {
        return playing;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) { }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Marks the app as backgrounded so requestAd only records the request;
        // allowBackgroundRequest would keep loading alive.
        if (!allowBackgroundRequest)
            foreground = false;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        foreground = true;
        // Replays a request that was recorded but not started, or one still pending, while
        // backgrounded. If a load is still in flight, the loading gate turns this into a no-op.
        if (requesting) {
            requestAd();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) { }

    @Override
    public void onAdClicked(MaxAd ad) {

    }



    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Logs the failed display, starts loading the next ad, and still tells the game on its GL
        // thread that the interstitial is over, so gameplay resumes.
        String phoenixData = buildAnalyticsJson(ad, NativeUtil.getPhoenixAttributesJsonString(), "fail", error.getMessage());
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_fail","");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", phoenixData);
        requestAd();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onInterstitialOver();
            }
        });
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // playing stays true until onAdHidden; a display failure does not reset it here.
        playing = true;
        displayedTime = System.currentTimeMillis();
        String phoenixData = buildAnalyticsJson(ad, NativeUtil.getPhoenixAttributesJsonString(), "attempt", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_attempt","");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", phoenixData);
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        // Applies the game's ad cooldown first, then counts this view before building analytics,
        // so count includes the ad just closed.
        NativeUtil.setAdCooldown();

        playing = false;
        shownCount++;
        String phoenixData = buildAnalyticsJson(ad, NativeUtil.getPhoenixAttributesJsonString(), "success", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_success","");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", phoenixData);
        // Preloads the next ad right after one closes, then resumes the game on the GL thread.
        requestAd();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onInterstitialOver();
            }
        });
    }


    @Override
    public void onAdLoadFailed(final String adUnitId, MaxError error) {
        // Retry delay is 2^n seconds with n capped at 6: first failure 2s, third 8s, sixth and
        // later 64s. Clearing the flags first lets the delayed requestAd start a fresh load.
        final int failCount = ++this.failCount;
        loading = false;
        requesting = false;
        // exponential backoff: 2^n seconds, capped at 64
        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, failCount)));
        lastError = error;
        // The delayed retry still passes through requestAd, so it waits for resume if the app is
        // backgrounded by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { requestAd(); }
        }, delay);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Success resets the backoff and clears the stored error, so getLoadFailedMessage no
        // longer reports a failure.
        failCount = 0;
        requesting = false;
        loading = false;
        loadedTime = System.currentTimeMillis();
        lastError = null;
        loadedAd = ad;
        fallbackNetwork = isInFallbackList(ad.getNetworkName());
    }
    public void requestAd() {
        requesting = true;
        requestStartTime = System.currentTimeMillis();
        // A backgrounded app or an in-flight load leaves only the requesting flag and start time
        // updated.
        if (!foreground || loading) {
            return;
        }
        // The loading flag acts as an in-flight gate: further requestAd calls only record
        // the request until onAdLoaded or onAdLoadFailed clears it.
        loading = true;

        // use Amazon Mobile Ads API
        // only for the first request
        if (firstLoad) {
            // Cleared before the asynchronous bid, so retries and later loads go straight to MAX
            // even if the Amazon call fails.
            firstLoad = false;
            DTBAdRequest adLoader = new DTBAdRequest(ClientProperties.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            DTBAdSize adSize = new DTBAdSize.DTBInterstitialAdSize(amazonSlotId);
            adLoader.setSizes(adSize);
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // Whether the Amazon bid succeeds or fails, its result is attached to the MAX
                    // ad as a local extra parameter before loading, so the MAX load proceeds
                    // either way.
                    interstitialAd.setLocalExtraParameter ("amazon_ad_error" , adError );
                    interstitialAd.loadAd ();
                }

                @Override
                public void onSuccess(final DTBAdResponse adResponse) {
                    interstitialAd.setLocalExtraParameter ("amazon_ad_response" , adResponse );
                    interstitialAd.loadAd ();
                }
            });
        } else {
            interstitialAd.loadAd ();
        }
    }
    /**
     * The game context is stored on every call, but source and roughMode change only when an ad is
     * ready. If none is ready, nothing is shown and no callback fires, so the caller gets no
     * interstitial-over notification.
     */
    public void showInterstitial(String iSource, String iGameMode, String iSongName, String iMusicId,boolean isForRoughMode) {
        gameMode = iGameMode;
        songName = iSongName;
        musicId = iMusicId;
        if(interstitialAd.isReady()){
            source = iSource;
            roughMode = isForRoughMode;
            interstitialAd.showAd();
        }
    }
}
