/*
 * Drives one LevelPlay interstitial ad object for a single waterfall tier, set by the ad unit
 * type, through a load, show and reload cycle, and reports each step to analytics. Each load first
 * asks Amazon APS for a bid and passes any bid to IronSource as network data, then loads the
 * LevelPlay ad whether or not APS filled. The callbacks keep the shared flags in step: canRequest
 * blocks overlapping loads until a load succeeds or fails, and failed loads reload after a growing
 * delay. Closing an ad, or failing to display one, logs the result and starts the next load.
 * Timestamps from request, load and show give the fill and wait times in the logged JSON.
 */
package com.ixvotec.ad;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.util.NativeUtil;
import com.ironsource.mediationsdk.IronSource;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The callbacks below run only for an ad whose listener is this handler, and each instance tracks
 * one ad and one tier.
 */
public class IronSourceNewInterstitialHandler implements LevelPlayInterstitialAdListener {
    /**
     * APS slot id, used both as the size in the bid request and as the uuid in the network data
     * sent to IronSource.
     */
    private final String apsSlotId = "YOUR_APS_INTERSTITIAL_SLOT_ID";
    private LevelPlayInterstitialAd interstitialAd;

    private boolean adPlaying = false;
    private boolean requesting = false;
    /**
     * Cleared when a load starts and set again in onAdLoaded and onAdLoadFailed, so it blocks a
     * second load while one is in flight.
     */
    private boolean canRequest = true;

    /**
     * Counts closed ads and is logged as count in each analytics event.
     */
    private int showCount = 0;

    /**
     * Times of the latest load request, load completion and show start, used for ad_fill_time and
     * ad_wait_time.
     */
    private long requestStartMillis = 0L;
    private long loadedMillis = 0L;
    private long showStartMillis = 0L;

    private String source = "";
    /**
     * Holds the text "null" until showInterstitial supplies real values.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";
    /**
     * Counts consecutive load failures; it is reset to zero on a successful load and sets the
     * retry delay.
     */
    private int loadFailCount = 0;
    private LevelPlayAdInfo loadedAdInfo;
    private LevelPlayAdError loadError;


    /**
     * Set on each load from the rough-mode fallback flight for the loaded network, and returned by
     * getIsMetaOrGoogle.
     */
    private boolean roughModeFallback = false;
    /**
     * Copied from showInterstitial's isRough, and it only affects the multi_ad_fallback analytics
     * field.
     */
    private boolean roughMode = false;


    private IronSourceInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT adUnitType;


    public IronSourceNewInterstitialHandler(LevelPlayInterstitialAd interstitialAd, IronSourceInterstitialMultiAdUnit.ESHOW_INT_AD_UNIT adUnitType)
    {
        this.interstitialAd = interstitialAd;
        this.adUnitType = adUnitType;
    }

    /**
     * Starts from the native attribute JSON and adds tier, network, revenue, show context and
     * timing. It returns an empty string only if the attribute string fails to parse; an error
     * later on returns what was built so far.
     */
    private String buildAnalyticsJson(LevelPlayAdInfo adInfo, String phoenixAttributes, String state, String errorMsg) {
        JSONObject result = null;
        try {
            result = new JSONObject(phoenixAttributes);

            boolean adMultiStatus = true;

            String multi_ad_waterfall = "notMultiAd";
            String multi_ad_fillter_type = "";
            // INT_NO_MULTI and any other type fall to the default, which logs waterfall notMultiAd
            // and multi_ad_status false.
            switch (adUnitType){
                case INT_HIGH:
                    multi_ad_fillter_type = "High Network";
                    multi_ad_waterfall = "high";
                    break;
                case INT_MED:
                    multi_ad_fillter_type = "Med Network";
                    multi_ad_waterfall = "med";
                    break;
                case INT_LOW:
                    multi_ad_fillter_type = "Low Network";
                    multi_ad_waterfall = "low";
                    break;
                default:
                    multi_ad_fillter_type = "";
                    adMultiStatus = false;
                    break;
            }

            result.put("waterfall_type", multi_ad_waterfall);
            // For a rough show on the high tier from network X this reads "Rough | High
            // Network=X"; otherwise it is empty.
            result.put("multi_ad_fallback", roughMode? "Rough | " + multi_ad_fillter_type + "=" + adInfo.getAdNetwork() : "");
            result.put("multi_ad_status", adMultiStatus);
            result.put("network", adInfo.getAdNetwork());
            result.put("state", state);
            // Revenue is scaled by 1000, e.g. a revenue of 0.0025 logs 2.5.
            result.put("value", (float) (adInfo.getRevenue() * 1000));

            if(Objects.equals(state, "fail")){
                result.put("error_string", errorMsg);
            }

            result.put("source", source);
            result.put("count", showCount);

            // Only the success event, sent on close, carries the zeroed currency fields and the ad
            // unit id for the tier.
            if(Objects.equals(state, "success")){
                result.put("coin_gain", 0);
                result.put("coin_spend", 0);
                result.put("gem_gain", 0);
                result.put("gem_spend", 0);
                result.put("ticket_gain", 0);
                result.put("ticket_spend", 0);

                String ad_unit_id = "";
                switch (adUnitType){
                    case INT_LOW:
                        ad_unit_id = "YOUR_INT_LOW_AD_UNIT_ID";
                        break;
                    case INT_MED:
                        ad_unit_id = "YOUR_INT_MED_AD_UNIT_ID";
                        break;
                    case INT_HIGH:
                        ad_unit_id = "YOUR_INT_HIGH_AD_UNIT_ID";
                        break;
                    case INT_NO_MULTI:
                        ad_unit_id = "YOUR_INT_AD_UNIT_ID";
                        break;
                    default:
                        ad_unit_id = "";
                        break;
                }
                result.put("ad_unit_id", ad_unit_id);
            }
            result.put("game_mode", gameMode);
            result.put("song_name", songName);
            result.put("music_id", musicId);

            // Intervals in seconds, e.g. a request at 1000 ms and a load at 2500 ms give a fill
            // time of 1.5. These come from the latest load and show, so callers build the JSON
            // before starting a new request.
            float adFillTime = (loadedMillis - requestStartMillis) / 1000.0f;
            float adWaitTime = (showStartMillis - loadedMillis) / 1000.0f;

            result.put("ad_fill_time", adFillTime);
            result.put("ad_wait_time", adWaitTime);
        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Interstitial ads logging.",
                    "JsonString = " + phoenixAttributes, e);
        }

        return result != null ? result.toString() : "";
    }



    /**
     * Starts a load. requesting and the request time are set on every call, but while canRequest
     * is false a load is already in flight, so the method returns without starting a second one.
     */
    private void requestAd2() {
        requesting = true;
        roughModeFallback = false;
        requestStartMillis = System.currentTimeMillis();

        if(!canRequest) {
            return;
        }
        canRequest = false;
        // Clearing the previous ad info means showInterstitial skips showing until onAdLoaded
        // stores new info.
        loadedAdInfo = null;
        // Builds an APS bid request tagged for the Unity LevelPlay network, sized with this
        // handler's slot id.
        DTBAdNetworkInfo adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.UNITY_LEVELPLAY);

        DTBAdRequest loader = new DTBAdRequest(adNetworkInfo);
        loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(apsSlotId));
        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                new StringBuilder().append("[IronSourceNewInterstitialHandler] requestAd(): APS failed, message: ").append(adError.getMessage());
                // When APS fails, the LevelPlay load still goes ahead, just without APS network
                // data.
                interstitialAd.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // The APS bid info, price point and slot id are wrapped under the interstitial ad
                // unit key and set as IronSource's APS network data before the load; a JSON error
                // skips the network data, but the load below still runs.
                try {
                    JSONObject instlAdUnitJSON = new JSONObject();
                    instlAdUnitJSON.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                    instlAdUnitJSON.put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse));
                    instlAdUnitJSON.put("uuid", apsSlotId);

                    JSONObject networkDataJSON = new JSONObject();
                    networkDataJSON.put(IronSource.AD_UNIT.INTERSTITIAL.toString(), instlAdUnitJSON);
                    IronSource.setNetworkData("APS", networkDataJSON);
                } catch (JSONException e) {
                    // Ignored
                }

                interstitialAd.loadAd();
            }
        });

        // Logged right after the APS request is sent, which happens before either load callback
        // arrives.
        Log.d("MultiAdUnit", "Multi int Ad loaded start\nmInterstitialAdUnit:" +  adUnitType.toString());
    }



    /**
     * Uses LevelPlay's own readiness check, which does not depend on loadedAdInfo.
     */
    public boolean IsAdLoadedSuccess() {
        return interstitialAd.isAdReady();
    }

    public void createInterstitialAd() {
        requestAd2();
    }

    public boolean getIsMetaOrGoogle() {
        return roughModeFallback;
    }

    /**
     * Reports requesting first, then the last load error, and otherwise unknown; each successful
     * load clears loadError.
     */
    public String getLoadFailedMessage() {
        if(requesting) {
            return "Ad is requesting";
        }

        if(loadError != null) {
            return "No fill, code:" + loadError.getErrorCode() + " msg:" + loadError.getErrorMessage();
        }

        return "unknown";
    }

    public LevelPlayAdInfo getLoadedAdInfo() {
        return  loadedAdInfo;
    }

    public boolean isPlayingAd() {
        return adPlaying;
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
        LevelPlayInterstitialAdListener.super.onAdClicked(levelPlayAdInfo);
    }


    @Override
    public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
        NativeUtil.setAdCooldown();
        adPlaying = false;
        showCount++;

        String phoenixAttributesJsonString = NativeUtil.getPhoenixAttributesJsonString();
        // The success event is built before requestAd2 resets the request time, so it keeps the
        // timings of the ad that was just shown.
        String jsonString = this.buildAnalyticsJson(adInfo, phoenixAttributesJsonString,"success", "");

        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_success", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", jsonString);

        // The next load starts right after each close, and only then is
        // NativeUtil.onInterstitialOver called.
        requestAd2();
        NativeUtil.onInterstitialOver();
    }

    @Override
    public void onAdDisplayFailed(@NotNull LevelPlayAdError levelPlayAdError, @NonNull LevelPlayAdInfo adInfo) {
        // A display failure follows the close path but logs fail with the error message, and it
        // neither increments showCount nor sets the ad cooldown.
        adPlaying = false;

        String phoenixAttributesJsonString = NativeUtil.getPhoenixAttributesJsonString();
        String jsonString = this.buildAnalyticsJson(adInfo, phoenixAttributesJsonString,"fail", levelPlayAdError.getErrorMessage());

        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_fail", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", jsonString);

        requestAd2();
        NativeUtil.onInterstitialOver();
    }

    @Override
    public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
        // Marks the ad as playing, so isPlayingAd reports true until the ad closes or fails to
        // display.
        adPlaying = true;
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {
        LevelPlayInterstitialAdListener.super.onAdInfoChanged(levelPlayAdInfo);
    }

    @Override
    public void onAdLoadFailed(@NonNull LevelPlayAdError levelPlayAdError) {
        loadFailCount++;
        // Requests must be allowed again before the delayed requestAd2 runs, or it would return
        // without loading.
        canRequest = true;
        requesting = false;
        roughModeFallback = false;


        // The delay in seconds doubles with each failure up to 64: the 1st failure waits 2 s, the
        // 3rd waits 8 s, and the 6th and later wait 64 s.
        final long retryTime = (long)Math.pow(2, Math.min(6, loadFailCount));
        long retryMilli = TimeUnit.SECONDS.toMillis(retryTime);

        this.loadError = levelPlayAdError;
        Log.d("MultiAdUnit", "Multi int Ad loaded failed\n" + this.loadError.getErrorMessage() + "\nmInterstitialAdUnit:" +  adUnitType.toString());
        // new Handler() binds to the calling thread's looper, so the retry runs on that thread.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        requestAd2();
                    }
                },
                retryMilli
        );
    }

    @Override
    public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
        // A successful load resets the retry backoff and clears the error reported by
        // getLoadFailedMessage.
        loadFailCount = 0;
        requesting = false;
        canRequest = true;
        loadedMillis = System.currentTimeMillis();
        loadError = null;
        loadedAdInfo = adInfo;
        Log.d("MultiAdUnit", "Multi int Ad loaded success\nnetwork:" + loadedAdInfo.getAdNetwork() + "\nmInterstitialAdUnit:" +  adUnitType.toString());

        // The loaded network is checked against the flight list on every load.
        roughModeFallback = IronSourceManager.useRoughModeFallbackForAdNetwork(loadedAdInfo.getAdNetwork());
    }



    /**
     * The game context is stored even when no ad is shown, but source is set only once the ad is
     * ready.
     */
    public void showInterstitial(String source, String gameModeName, String songName, String musicIDName, boolean isRough) {
        Log.d("MultiAdUnit", "showInterstitial Multi int Ad start");
        gameMode = gameModeName;
        this.songName = songName;
        this.musicId = musicIDName;
        if(interstitialAd.isAdReady()) {
            Log.d("MultiAdUnit", "showInterstitial Multi int Ad ready");

            this.source = source;
            String phoenixAttributesJsonString = NativeUtil.getPhoenixAttributesJsonString();
            // An ad is shown only when LevelPlay reports it ready and onAdLoaded has stored its
            // info; otherwise nothing is shown or logged.
            if(loadedAdInfo != null) {
                roughMode = isRough;
                showStartMillis = System.currentTimeMillis();
                Log.d("MultiAdUnit", "showInterstitial Multi int Ad show network:" + loadedAdInfo.getAdNetwork());

                String jsonString = this.buildAnalyticsJson(loadedAdInfo, phoenixAttributesJsonString,"attempt", "");

                KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_attempt", "");
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", jsonString);

                // Shows the ad on the activity from AppActivity; the outcome arrives in
                // onAdDisplayed, onAdClosed or onAdDisplayFailed.
                interstitialAd.showAd(AppActivity.getActivityRef());
            }
        }
    }
}
