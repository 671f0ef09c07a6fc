/*
 * Loads and shows a single interstitial through the global ironSource API and reports each show
 * attempt, show failure and close to analytics. Every load first asks APS for a bid; whether that
 * bid succeeds or fails, an ironSource load follows, with a successful bid attached as network
 * data. The listener callbacks then drive the shared state: canRequest stops loads from
 * overlapping, onAdReady stores the ad info needed before a show, load failures retry with
 * exponential backoff, and a close or a failed show starts the next load. Timestamps for the
 * request, the ready callback and the show attempt feed the fill and wait times in every log
 * record.
 */
package com.ixvotec.ad;

import android.os.Handler;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.ixvotec.util.NativeUtil;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceInterstitialHandler implements LevelPlayInterstitialListener {
    /**
     * Slot id sent with the APS size request and echoed back as uuid in the bid attached to
     * ironSource.
     */
    private final String apsUuid = "7da51e52-5aa2-465a-8c6d-04ad43adfae4";
    /**
     * These context strings start as the text null, are replaced on each showInterstitial call and
     * go into every log record.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";

    private boolean isPlaying = false;

    /**
     * Consecutive load failures; onAdReady resets it to zero, and it sets the retry delay.
     */
    private int failCount = 0;
    private boolean isRequesting = false;
    /**
     * Allows only one load in flight: requestAd4 clears it, and only the ready or load-failed
     * callbacks set it back to true.
     */
    private boolean canRequest = true;
    private IronSourceError lastLoadError;
    private int shownCount = 0;
    /**
     * Millisecond timestamps for the request, the ready callback and the show attempt;
     * buildLogJson turns their differences into seconds.
     */
    private long requestStartTime = 0;
    private long readyTime = 0;
    private long attemptTime = 0;

    /**
     * Ad info from the last onAdReady, cleared when an ad opens; showInterstitial shows nothing
     * while it is null.
     */
    private AdInfo readyAdInfo = null;

    private String source = "";

    public void createInterstitialAd() {
        requestAd4();
    }

    private void requestAd4() {
        // 设 置 正 在 请 求 flag 为 true, 供 外 部 调 用 判 断
        isRequesting = true;
        requestStartTime = System.currentTimeMillis();

        // A call made while a load is pending returns here, but only after requestStartTime has
        // been refreshed, so the fill time counts from the latest call.
        if (!canRequest)
            return;
        canRequest = false;

        // APS
        DTBAdNetworkInfo apsUnityInfo = new DTBAdNetworkInfo(DTBAdNetwork.UNITY_LEVELPLAY);
        DTBAdRequest adRequest = new DTBAdRequest(apsUnityInfo);
        adRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(apsUuid));
        // Both callbacks end in loadInterstitial, so an APS failure only drops the bid and the
        // ironSource load still runs.
        adRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError error) {
                IronSource.loadInterstitial();
            }

            @Override
            public void onSuccess(DTBAdResponse response) {
                try {
                    JSONObject bid = new JSONObject();
                    bid.put("bidInfo", SDKUtilities.getBidInfo(response));
                    bid.put("pricePointEncoded", SDKUtilities.getPricePoint(response));
                    bid.put("uuid", apsUuid);

                    JSONObject dtbObj = new JSONObject();
                    dtbObj.put(IronSource.AD_UNIT.INTERSTITIAL.toString(), bid);

                    // The bid is filed under the interstitial ad unit key; if building the JSON
                    // throws, the load goes ahead with no APS data.
                    IronSource.setNetworkData("APS", dtbObj);
                } catch (JSONException e) {
                    // do nothing
                }

                // Unity ironSource
                IronSource.loadInterstitial();
            }
        });
    }

    public boolean hasInterstitial() {
        return IronSource.isInterstitialReady();
    }

    public boolean isPlayingAd() {
        return isPlaying;
    }

    /**
     * An active request takes priority over a stored error, and a ready ad clears the error, so
     * the result is unknown in that case.
     */
    public String getLoadFailedMessage() {
        if (isRequesting) {
            return "Ad is requesting";
        } else if (lastLoadError != null) {
            return "No fill, code:" + lastLoadError.getErrorCode() + " msg:" + lastLoadError.getErrorMessage();
        }
        return "unknown";
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        failCount = 0;
        isRequesting = false;
        canRequest = true;//true, 确保可以继续请求
        readyTime = System.currentTimeMillis();
        lastLoadError = null;
        readyAdInfo = adInfo;
    }

    @Override
    public void onAdLoadFailed(IronSourceError ironSourceError) {
        ++failCount;
        canRequest = true;
        isRequesting = false;
        // The delay doubles with each consecutive failure and is capped at 2^6 seconds: failCount
        // 1 gives 2 s, 3 gives 8 s, and 6 or more gives 64 s.
        long failTime = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, failCount)));
        lastLoadError = ironSourceError;

        // Retry
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                requestAd4();
            }
        }, failTime);
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        isPlaying = true;
        // Clearing the stored info means a second show call cannot log an attempt or show until a
        // new ad is ready.
        readyAdInfo = null;
    }

    @Override
    public void onAdShowSucceeded(AdInfo adInfo) {
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        // A failed show starts the next load at once, then logs with state fail and the error
        // text, and tells the native side the interstitial is over.
        requestAd4();
        // Logging
        String attr = NativeUtil.getPhoenixAttributesJsonString();
        String logContext = buildLogJson(adInfo, attr,"fail",ironSourceError.getErrorMessage());
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_fail","");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", logContext);
        NativeUtil.onInterstitialOver();
    }

    @Override
    public void onAdClicked(AdInfo adInfo) {
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        // A close is the success path: shownCount is incremented before logging, so the count
        // includes this ad, and the next load follows.
        NativeUtil.setAdCooldown();
        isPlaying = false;
        ++shownCount;

        String attr = NativeUtil.getPhoenixAttributesJsonString();
        String logContext = buildLogJson(adInfo, attr,"success","");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_success","");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", logContext);
        requestAd4();
        NativeUtil.onInterstitialOver();
    }

    /**
     * Starts from the given attribute JSON, adds ad and context fields, and returns an empty
     * string if parsing throws; any exception is logged together with the input string.
     */
    private String buildLogJson(AdInfo adInfo, String inputJsonString, String state, String errorMsg)
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject(inputJsonString);
            jsonObject.put("network",adInfo.getAdNetwork());
            jsonObject.put("state",state);
            // Revenue is scaled by 1000 and stored as a float, so 0.0025 becomes 2.5.
            jsonObject.put("value",(float)(adInfo.getRevenue() * 1000.0));
            if(Objects.equals(state, "fail"))
            {
               jsonObject.put("error_string",errorMsg);
            }
            jsonObject.put("source",source);
            jsonObject.put("count",shownCount);
            if(Objects.equals(state, "success"))
            {
               jsonObject.put("coin_gain", 0);
               jsonObject.put("coin_spend", 0);
               jsonObject.put("gem_gain", 0);
               jsonObject.put("gem_spend", 0);
               jsonObject.put("ticket_gain", 0);
               jsonObject.put("ticket_spend", 0);
            }
            jsonObject.put("game_mode", gameMode);
            jsonObject.put("song_name", songName);
            jsonObject.put("music_id", musicId);
            // Timestamps are in ms, so 1500 ms between request and ready gives 1.5; the wait time
            // runs from ready to the show attempt.
            float adFillTime = (readyTime - requestStartTime) / 1000.0f;
            float adWaitTime = (attemptTime - readyTime) / 1000.0f;
            jsonObject.put("ad_fill_time", adFillTime);
            jsonObject.put("ad_wait_time", adWaitTime);
        }
        catch(Exception e)
        {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Interstitial ads logging.","JsonString = " + inputJsonString, e);
        }
        String outputString = "";
        if (jsonObject != null){
            outputString = jsonObject.toString();
        }

        return outputString;
    }

    /**
     * The game context is stored even when no ad is ready, so later logs use the newest values;
     * source is replaced only when an ad is ready.
     */
    public void showInterstitial(String source, String gameMode, String songName, String musicId) {
        this.gameMode = gameMode;
        this.songName = songName;
        this.musicId = musicId;

        if (IronSource.isInterstitialReady()) {
            this.source = source;
            String json = NativeUtil.getPhoenixAttributesJsonString();

            // Log Ad attempt event
            if (readyAdInfo != null) {
                attemptTime = System.currentTimeMillis();
                String logContext = buildLogJson(readyAdInfo, json, "attempt", "");
                KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_attempt", "");
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial", logContext);
                IronSource.showInterstitial();
            }
        }
    }
}
