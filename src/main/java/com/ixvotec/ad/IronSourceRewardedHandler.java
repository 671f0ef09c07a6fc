/*
 * Drives rewarded-video ads through the IronSource LevelPlay manual-load flow, fetching an Amazon
 * APS video bid before each load. requestAd5 asks APS for a bid, hands any bid to IronSource as
 * network data, then calls IronSource.loadRewardedVideo. The listener callbacks record readiness,
 * retry failed loads with backoff, and report show results to the game through NativeUtil.
 * showRewardedVideo stores the caller's context so that buildEventJson can attach it to the
 * attempt, fail and success analytics events. The flags requesting, canRequest and playing, and
 * the timestamps, are shared across these callbacks, and a new load starts after every close or
 * show failure.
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
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;

import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceRewardedHandler implements LevelPlayRewardedVideoManualListener {
    /**
     * Counts consecutive load failures and sets the backoff delay; onAdReady resets it to 0.
     */
    private int retryCount = 0;
    private boolean playing = false;
    private boolean requesting = false;
    /**
     * Gate that lets only one load run at a time: it goes false when a bid request starts and true
     * again in onAdReady or onAdLoadFailed.
     */
    private boolean canRequest = true;
    /**
     * Error from the most recent failed load, cleared on ready and read by getLoadFailedMessage.
     */
    private IronSourceError lastError;

    /**
     * These start as the text "null", and events carry that text until showRewardedVideo sets real
     * values.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";

    /**
     * Millisecond timestamps used to derive ad_fill_time and ad_wait_time.
     */
    private long requestStartTime = 0;
    private long readyTime = 0;
    private long showStartTime = 0;
    /**
     * Counts closed ads over the handler's lifetime and is sent as count.
     */
    private int rewardCount = 0;
    private String source = "";

    private final String adUnitId = "YOUR_APS_SLOT_UUID";

    public void createRewardedVideoAd() {
        requestAd5();
    }

    /**
     * requesting is checked first, so a pending load hides any older stored error; with neither
     * set the result stays "unknown".
     */
    public String getLoadFailedMessage() {
        String errorMessage = "unknown";
        if (requesting) {
            errorMessage = "Ad is requesting";
        } else if (null != lastError) {
            errorMessage = "No fill, code:" + lastError.getErrorCode();
            errorMessage = errorMessage + " msg:" + lastError.getErrorMessage();
        }
        return errorMessage;
    }

    public boolean hasRewardedVideo() {
        return IronSource.isRewardedVideoAvailable();
    }

    public boolean isPlayingAd() {
        return this.playing;
    }

    /**
     * Signed currency changes for the current show, split into gain and spend only in success
     * events.
     */
    private int coinDelta;
    private int gemDelta;
    private int ticketDelta;
    /**
     * Reset at each show, set by onAdRewarded, and passed to NativeUtil.onVideoOver on close or
     * show failure.
     */
    private boolean rewardGranted = false;
    /**
     * Ad info from the latest onAdReady; clearing it on open means another show needs a fresh
     * ready callback.
     */
    private AdInfo readyAdInfo = null;

    @Override
    public void onAdOpened(AdInfo adInfo) {
        this.playing = true;
        this.readyAdInfo = null;
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        // The next load starts before the failure is logged.
        requestAd5();
        String phoenixAttributesJson = NativeUtil.getPhoenixAttributesJsonString();
        String eventAttributesJson = buildEventJson(adInfo, phoenixAttributesJson, "fail", ironSourceError.getErrorMessage());
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_fail", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", eventAttributesJson);
        // rewardGranted was reset when the show began, so this reports whether a reward callback
        // arrived before the failure.
        NativeUtil.onVideoOver(this.rewardGranted);
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        // No need to handle
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        this.playing = false;
        NativeUtil.onVideoOver(this.rewardGranted);
        NativeUtil.setAdCooldown();
        // Incremented before the event is built, so the success event counts this ad: the first
        // close sends count 1.
        rewardCount++;
        String phoenixAttributesJson = NativeUtil.getPhoenixAttributesJsonString();
        String eventAttributesJson = buildEventJson(adInfo, phoenixAttributesJson, "success", "");

        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_success", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", eventAttributesJson);
        requestAd5();
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        // A successful fill clears the backoff, reopens the gate and drops the stored error.
        retryCount = 0;
        canRequest = true;
        requesting = false;
        readyTime = System.currentTimeMillis();
        lastError = null;
        this.readyAdInfo = adInfo;
        // onAdsLoaded runs on the Cocos2d-x GL thread rather than on the SDK callback thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onAdsLoaded();
            }
        });

    }

    @Override
    public void onAdLoadFailed(IronSourceError ironSourceError) {
        int retryCount = ++this.retryCount;
        canRequest = true;
        requesting = false;
        lastError = ironSourceError;

        // Get timeout for this round
        int r = Math.min(6, retryCount);
        long ms = (long) Math.pow(2.0, r) * 1000L;
        // Set timeout

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAdDelayed(IronSourceRewardedHandler.this);
            }
        }, ms);
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        this.rewardGranted = true;
    }

    public void showRewardedVideo(String source, int coinDelta, int gemDelta, int ticketDelta, String gameMode, String songName, String musicId) {
        // When no ad is available the call does nothing at all, not even storing the context.
        if (IronSource.isRewardedVideoAvailable()) {
            this.source = source;
            this.coinDelta = coinDelta;
            this.gemDelta = gemDelta;
            this.ticketDelta = ticketDelta;
            this.gameMode = gameMode;
            this.songName = songName;
            this.musicId = musicId;
            this.rewardGranted = false;

            // Without a ready ad info the context is stored but no event is logged and nothing is
            // shown.
            if (this.readyAdInfo != null) {
                String phoenixAttributesJson = NativeUtil.getPhoenixAttributesJsonString();
                // Start of the show, used for ad_wait_time.
                this.showStartTime = System.currentTimeMillis();
                String eventAttributesJson = buildEventJson(this.readyAdInfo, phoenixAttributesJson, "attempt", "");
                KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_attempt", "");
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", eventAttributesJson);
                IronSource.showRewardedVideo();
            }
        }
    }

    /**
     * Builds the event by adding ad, context and timing fields to a copy parsed from
     * priorInformations and returns it as a JSON string.
     */
    private String buildEventJson(AdInfo adInfo, String priorInformations, String state, String errString) {
        JSONObject eventAttributes = null;
        try {
            eventAttributes = new JSONObject(priorInformations);
            eventAttributes.put("network", adInfo.getAdNetwork());
            eventAttributes.put("state", state);
            double revenue = adInfo.getRevenue();
            // Per-impression revenue scaled to a per-thousand value, e.g. 0.0025 becomes 2.5.
            float cpm = (float) (revenue * 1000.0);
            // Add CPM
            eventAttributes.put("value", cpm);
            if (Objects.equals(state, "fail")) {
                eventAttributes.put("error_string", errString);
            }

            eventAttributes.put("source", source);
            eventAttributes.put("count", rewardCount);

            if (Objects.equals(state, "success")) {
                // A delta of -30 gives gain 0 and spend 30; a delta of 50 gives gain 50 and spend
                // 0.
                int coinGain = Math.max(coinDelta, 0);
                int coinSpend = coinDelta < 0 ? (-coinDelta) : 0;
                eventAttributes.put("coin_gain", coinGain);
                eventAttributes.put("coin_spend", coinSpend);

                int gemGain = Math.max(gemDelta, 0);
                int gemSpend = gemDelta < 0 ? (-gemDelta) : 0;
                eventAttributes.put("gem_gain", gemGain);
                eventAttributes.put("gem_spend", gemSpend);

                int ticketGain = Math.max(ticketDelta, 0);
                int ticketSpend = ticketDelta < 0 ? (-ticketDelta) : 0;
                eventAttributes.put("ticket_gain", ticketGain);
                eventAttributes.put("ticket_spend", ticketSpend);
            }
            eventAttributes.put("game_mode", this.gameMode);
            eventAttributes.put("song_name", this.songName);
            eventAttributes.put("music_id", this.musicId);

            // With requestStartTime 10000 and readyTime 11500, ad_fill_time is 1.5 seconds.
            float adFillTime = (float) (readyTime - requestStartTime) / 1000.f;
            float adWaitTime = (float) (showStartTime - readyTime) / 1000.f;
            eventAttributes.put("ad_fill_time", adFillTime);
            eventAttributes.put("ad_wait_time", adWaitTime);
        } catch (JSONException je) {
            // If parsing priorInformations fails, eventAttributes stays null and "" is returned; a
            // later failure returns the fields added so far.
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Rewarded ads logging.", "JsonString = " + priorInformations, je);
        }
        return eventAttributes == null ? "" : eventAttributes.toString();
    }

    private void requestAd5() {
        // These are set even when the gate below stops the call, so a call during a pending load
        // restarts the fill-time clock.
        this.requesting = true;
        requestStartTime = System.currentTimeMillis();

        if (!canRequest) {
            return;
        }

        // Stays closed until onAdReady or onAdLoadFailed reopens it.
        canRequest = false;

        DTBAdNetworkInfo adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.UNITY_LEVELPLAY);
        DTBAdRequest dtbAdRequest = new DTBAdRequest(adNetworkInfo);
        // Requests a 320x480 video bid for the adUnitId slot.
        dtbAdRequest.setSizes(
                new DTBAdSize.DTBVideo(320, 480, adUnitId));
        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // Handle Amazon's creative load failure.
                IronSource.loadRewardedVideo();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                JSONObject bidInfoJson = new JSONObject();
                try {
                    // The bid, price point and slot id are sent under the rewarded-video ad unit
                    // name as network data for "APS".
                    bidInfoJson.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                    bidInfoJson.put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse));
                    bidInfoJson.put("uuid", adUnitId);
                    JSONObject sendDataJson = new JSONObject();
                    sendDataJson.put(IronSource.AD_UNIT.REWARDED_VIDEO.toString(), bidInfoJson);
                    IronSource.setNetworkData("APS", sendDataJson);
                } catch (JSONException e) {
                }

                // Runs after setNetworkData, and also when building the JSON threw, in which case
                // the load has no bid.
                IronSource.loadRewardedVideo();
            }
        });
    }

    /**
     * Entry point for the backoff retry; it goes through the same canRequest gate as any other
     * request.
     */
    static void requestAdDelayed(IronSourceRewardedHandler handler) {
        handler.requestAd5();
    }

}
