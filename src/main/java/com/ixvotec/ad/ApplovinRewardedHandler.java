/*
 * Drives one MAX rewarded ad unit. It loads the ad, with the first sent load preceded by an Amazon
 * APS video bid, and retries failed loads with capped exponential backoff. It shows the ad with
 * the caller's context and logs attempt, success and fail events with that context. Load and close
 * results reach the Cocos2d-x game through NativeUtil on the GL thread. activityActive is a gate
 * shared by requestAd, the load callbacks and the lifecycle callbacks: a request made while the
 * gate is closed only sets adRequesting, and onActivityResumed sends it later. initRewardedAd must
 * run first, since most methods use rewardedAd without a null check.
 */
package com.ixvotec.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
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
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.util.NativeUtil;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.unity3d.services.core.properties.ClientProperties;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class ApplovinRewardedHandler implements MaxRewardedAdListener, Application.ActivityLifecycleCallbacks {
    /**
     * Amazon slot id for the APS video size in the first request. Inside initRewardedAd, the
     * parameter of the same name (the MAX unit id) shadows it.
     */
    private final String adUnitId = "YOUR_AMAZON_SLOT_ID";
    private MaxRewardedAd rewardedAd = null;
    /**
     * Consecutive load failures; this is the backoff exponent and is reset on a successful load.
     */
    private int loadRetryCount = 0;
    private boolean adShowing = false;
    /**
     * True from any requestAd call until a load result arrives, even when the gate held the
     * request back; onActivityResumed reads it to re-send.
     */
    private boolean adRequesting = false;
    /**
     * Starts true so that the first requestAd is sent.
     */
    private boolean activityActive = true;
    private boolean activityPaused = false;
    /**
     * True while a sent load has no result yet; it stops onActivityResumed from reopening the gate
     * mid-load.
     */
    private boolean loadInFlight = false;
    private MaxError lastError;
    /**
     * Stays false here, so onActivityPaused always closes the gate.
     */
    private boolean allowRequestWhilePaused = false;
    /**
     * Timestamps in milliseconds, used for ad_fill_time and ad_wait_time in the events.
     */
    private long requestStartTime = 0;
    private long loadedTime = 0;
    private long displayTime = 0;
    /**
     * Completed (hidden) shows, sent as count in every event.
     */
    private int completedCount = 0;
    private ApplovinRewardedMultiAdUnit.ESHOW_REWARD_AD_UNIT showUnit;
    private String source = "";
    private int coinChange = 0;
    private int gemChange = 0;
    private int ticketChange = 0;
    /**
     * Set by onUserRewarded and cleared on each show; it is passed to the game when the ad closes
     * or fails to display.
     */
    private boolean rewarded = false;
    private boolean fallbackNetwork = false;
    /**
     * Only the first sent request goes through Amazon APS; later ones load MAX directly.
     */
    private boolean firstRequest = true;
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";
    private MaxAd loadedAd = null;
    private boolean multiAdFallback = false;

    public ApplovinRewardedHandler() {

    }

    /**
     * Builds the MAX ad only once, so later calls with another unit id or show unit are ignored.
     * Revenue callbacks go to the manager's onAdRevenuePaid.
     */
    void initRewardedAd(ApplovinManager parent, String adUnitId, ApplovinRewardedMultiAdUnit.ESHOW_REWARD_AD_UNIT showUnit) {
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, AppActivity.getActivityRef());
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(parent);
            this.showUnit = showUnit;
        }
    }

    public boolean getIsFallbackNetwork() {
        return this.fallbackNetwork;
    }

    /**
     * While a request is pending, the pending text wins over an older error. After a no-fill, the
     * text is "No fill, code:<code> msg:<message>" followed by one error and adLoadState pair per
     * waterfall network.
     */
    public String getLoadFailedMessage() {
        if (adRequesting) {
            return "Ad is requesting";
        }
        if (lastError == null) {
            return "unknown";
        }
        String msg = "No fill, code:" + lastError.getCode();
        msg += " msg:" + lastError.getMessage();
        MaxAdWaterfallInfo wf = lastError.getWaterfall();
        if (wf != null) {
            List<MaxNetworkResponseInfo> response = wf.getNetworkResponses();
            for (MaxNetworkResponseInfo resp : response) {
                msg += " error:" + resp.getError();
                msg += " adLoadState:" + resp.getAdLoadState();
            }
        }
        return msg;
    }

    public MaxAd getLoadedAdInfo() {
        return this.loadedAd;
    }

    public boolean hasRewardedVideo() {
        return rewardedAd.isReady();
    }

    public boolean isPlayingAd() {
        return adShowing;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
        // Reset retry attempt
        this.loadRetryCount = 0;
        // activityActive also serves as a send gate. requestAd closes it when it sends, and a load
        // result here reopens it, as does one in onAdLoadFailed unless the activity is paused.
        this.activityActive = true;
        this.loadInFlight = false;
        this.adRequesting = false;
        this.loadedTime = System.currentTimeMillis();
        this.lastError = null;
        this.loadedAd = ad;
        // Marks the ad as a rough fallback when its network appears in the flighted list.
        this.fallbackNetwork = isRoughFallbackNetwork(ad.getNetworkName());

        // Game callbacks are posted to the Cocos2d-x GL thread instead of running on the SDK
        // callback thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onAdsLoaded();
            }
        });
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
        this.loadRetryCount++;
        // Reopens the gate for the retry unless the activity is paused; if it is paused, the retry
        // only marks the request, and onActivityResumed sends it.
        this.activityActive = !activityPaused;
        this.loadInFlight = false;
        this.adRequesting = false;
        this.lastError = error;

        // The delay is 2^min(6, count) seconds: 2 s after the first failure, then 4 s and 8 s,
        // capped at 64 s from the sixth failure on.
        long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, loadRetryCount)));

        // The retry goes through requestAd, so it still has to pass the gate check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, retryDelay);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // adShowing stays true until onAdHidden; a display failure never sets it.
        this.adShowing = true;
        this.displayTime = System.currentTimeMillis();

        // The attempt event carries no gain or spend fields; its ad_wait_time is display time
        // minus load time.
        String ad_event_json = buildAdEventJson(ad, NativeUtil.getPhoenixAttributesJsonString(), "attempt", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_attempt", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", ad_event_json);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        this.adShowing = false;

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The Runnable reads rewarded when it runs on the GL thread, reflecting whether
                // onUserRewarded fired during this show.
                NativeUtil.onVideoOver(rewarded);
            }
        });

        NativeUtil.setAdCooldown();
        // Incremented before the success event is built, so the first completed show reports count
        // 1.
        this.completedCount++;
        String ad_event_json = buildAdEventJson(ad, NativeUtil.getPhoenixAttributesJsonString(), "success", "");
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_success", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", ad_event_json);

        // Preloads the next ad as soon as this one closes.
        requestAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Ends the video for the game with the current reward flag, normally false because
        // showRewardedVideo cleared it. It then logs a fail event with the error message and
        // requests a new ad.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onVideoOver(rewarded);
            }
        });
        String ad_event_json = buildAdEventJson(ad, NativeUtil.getPhoenixAttributesJsonString(), "fail", error.getMessage());
        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_fail", "");
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", ad_event_json);
        // Rewarded ad failed to display, load the next ad
        requestAd();
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Rewarded ad was displayed and user should receive the reward
        this.rewarded = true;
    }

    /**
     * Every call records the request and its start time, but only sends when the gate is open. A
     * send closes the gate until onAdLoaded or onAdLoadFailed arrives.
     */
    public void requestAd() {
        this.adRequesting = true;
        // Reset even when the request is held, so ad_fill_time counts from the latest call.
        this.requestStartTime = System.currentTimeMillis();
        if (!activityActive) {
            return;
        }
        activityActive = false;
        loadInFlight = true;

        // Whichever way the Amazon bid ends, its result is attached as a local extra and MAX
        // loads, so a failed bid still produces a MAX load.
        if (firstRequest) {
            firstRequest = false;
            Context applicationContext = ClientProperties.getApplicationContext();

            // (1) Create the Amazon (APS) ad request for MAX
            DTBAdNetworkInfo dtbAdNetworkInfo = new DTBAdNetworkInfo(ApsAdNetwork.MAX);
            DTBAdRequest adLoader = new DTBAdRequest(applicationContext, dtbAdNetworkInfo);

            // Creates DTBAdSize objects for the desired ad size
            DTBAdSize dtbAdSize = new DTBAdSize.DTBVideo(320, 480, adUnitId);
            adLoader.setSizes(dtbAdSize);

            // (2) Send request to Amazon to load DTBAdResponse
            // The callback gives you an option to handle failures from Amazon
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // Pass the Amazon ad error to AppLovin
                    rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    rewardedAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    // Pass the Amazon response to AppLovin
                    rewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    rewardedAd.loadAd();
                }
            });
        } else {
            rewardedAd.loadAd();
        }
    }

    /**
     * Does nothing when no ad is ready. The caller's context is stored before showAd so the
     * attempt and success events report it, and rewarded is cleared so an earlier reward cannot
     * carry over.
     */
    public void showRewardedVideo(String source, int coinChange, int gemChange, int ticketChange, String gameMode, String songName, String musicId, boolean isFallback) {
        if (rewardedAd.isReady()) {
            this.source = source;
            this.coinChange = coinChange;
            this.gemChange = gemChange;
            this.ticketChange = ticketChange;
            this.rewarded = false;
            this.gameMode = gameMode;
            this.songName = songName;
            this.musicId = musicId;
            rewardedAd.showAd();
            this.multiAdFallback = isFallback;
        }
    }

    /**
     * Starts from the game's attribute JSON and adds ad and context fields. Any exception is
     * swallowed and the object built so far is returned, so malformed phoenixAttr yields "{}".
     */
    private String buildAdEventJson(MaxAd ad, String phoenixAttr, String state, String errorString) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(phoenixAttr);
            double value = ad.getRevenue();

            boolean multiAdStatus = true;
            String waterfall_type = "notMultiAd";
            String ad_unit_id;
            String adName = "";

            // showUnit picks the waterfall label and the reported unit id; adName stays empty for
            // the no-multi and default cases. If showUnit is null, the switch throws and the event
            // holds only the parsed attributes.
            switch (showUnit) {

                case REWARD_HIGH:
                    adName = "Reward_High";
                    waterfall_type = "high";
                    ad_unit_id = "YOUR_REWARD_HIGH_AD_UNIT_ID";
                    break;
                case REWARD_MED:
                    adName = "Reward_Med";
                    waterfall_type = "med";
                    ad_unit_id = "YOUR_REWARD_MED_AD_UNIT_ID";
                    break;
                case REWARD_LOW:
                    adName = "Reward_Low";
                    waterfall_type = "low";
                    ad_unit_id = "YOUR_REWARD_LOW_AD_UNIT_ID";
                    break;
                case REWARD_NO_MULTI:
                    multiAdStatus = false;
                    waterfall_type = "notMultiAd";
                    ad_unit_id = "YOUR_REWARD_NO_MULTI_AD_UNIT_ID";
                    break;
                default:
                    multiAdStatus = false;
                    ad_unit_id = "";
                    break;
            }

            jsonObject.put("waterfall_type", waterfall_type);
            jsonObject.put("ad_unit_id", ad_unit_id);
            // Example: with the fallback flag set on the high unit and network X, the value is
            // "Rough | Reward_High=X"; without the flag it is empty.
            jsonObject.put("multi_ad_fallback", multiAdFallback ? "Rough | " + adName + "=" + ad.getNetworkName() : "");
            jsonObject.put("multi_ad_status", multiAdStatus);
            jsonObject.put("network", ad.getNetworkName());
            jsonObject.put("state", state);
            // Revenue times 1000, stored as a float; for example, 0.0025 becomes 2.5.
            jsonObject.put("value", (float) (value * 1000));
            if (state == "fail") {
                jsonObject.put("error_string", errorString);
            }
            jsonObject.put("source", source);
            jsonObject.put("count", completedCount);
            if (state == "success") {
                // Each signed change is split into gain and spend: coinChange -30 gives gain 0 and
                // spend 30, while +20 gives gain 20 and spend 0.
                int coin_spend = coinChange < 0 ? -coinChange : 0;
                jsonObject.put("coin_gain", coinChange < 0 ? 0 : coinChange);
                jsonObject.put("coin_spend", coin_spend);
                int gem_spend = gemChange < 0 ? -gemChange : 0;
                jsonObject.put("gem_gain", gemChange < 0 ? 0 : gemChange);
                jsonObject.put("gem_spend", gem_spend);
                int ticket_spend = ticketChange < 0 ? -ticketChange : 0;
                jsonObject.put("ticket_gain", ticketChange < 0 ? 0 : ticketChange);
                jsonObject.put("ticket_spend", ticket_spend);
            }
            jsonObject.put("game_mode", gameMode);
            jsonObject.put("song_name", songName);
            jsonObject.put("music_id", musicId);

            // Example: a request at 1000 ms, load at 3500 ms and display at 8500 ms give a fill
            // time of 2.5 s and a wait time of 5.0 s.
            float adFillTime = ((float) ((float) (this.loadedTime - this.requestStartTime) / 1000.0f));
            float adWaitTime = ((float) ((float) (this.displayTime - this.loadedTime) / 1000.0f));
            jsonObject.put("ad_fill_time", adFillTime);
            jsonObject.put("ad_wait_time", adWaitTime);
        } catch (Exception e) {
        }

        return jsonObject.toString();
    }

    /**
     * Exact, case-sensitive match against the comma-separated flight value; names are not trimmed,
     * so "A, B" matches "A" but not "B".
     */
    private boolean isRoughFallbackNetwork(String networkName) {
        String networkList = FlightHelper.getFlightValue("MultiAdConfig", "roughmodefallbackRv", "value", "");
        String[] networkArray = networkList.split(",");
        for (String name : networkArray) {
            if (name.compareTo(networkName) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Resuming reopens the gate unless a load is in flight, and re-sends a request that was held.
        this.activityPaused = false;
        this.activityActive = !loadInFlight;
        if (adRequesting && !loadInFlight) {
            requestAd();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // With the gate closed, any requestAd made during the pause, including a backoff retry, is
        // held until resume.
        if (!allowRequestWhilePaused) {
            this.activityPaused = true;
            this.activityActive = false;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
