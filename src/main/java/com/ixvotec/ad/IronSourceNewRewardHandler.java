/*
 * Manages one LevelPlay rewarded ad unit: it loads the ad, reports load and show events, and logs
 * analytics for each display. A load starts in requestAd3, which first asks the DTB SDK for a bid,
 * passes any bid data to IronSource, and then calls loadAd on the wrapped ad. The SDK reports back
 * through the listener callbacks, which record state that showRewardedVideo and
 * IronSourceRewardMultiAdUnit read. Every close, display failure and delayed load failure starts a
 * new request, so the unit keeps reloading itself.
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
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceNewRewardHandler implements LevelPlayRewardedAdListener {

    private LevelPlayRewardedAd rewardedAd;
    private IronSourceRewardMultiAdUnit.ESHOW_REWARD_AD_UNIT adUnit;
    /**
     * Counts load failures in a row; onAdLoaded resets it and it sets the retry backoff in
     * onAdLoadFailed.
     */
    private int failCount = 0;
    private boolean playingAd = false;
    private boolean requesting = false;
    /**
     * Acts as the in-flight lock: false from the start of a request until onAdLoaded or
     * onAdLoadFailed, so each handler runs at most one load at a time.
     */
    private boolean canRequestAd = true;
    private LevelPlayAdError loadError;
    private LevelPlayAdInfo loadedAdInfo;
    /**
     * These three hold the literal text "null" until showRewardedVideo supplies real values, so
     * log fields are never Java null.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";
    /**
     * Millisecond timestamps for request start, load and show; buildLogJson turns the differences
     * into fill and wait times.
     */
    private long requestStartTime = 0;
    private long loadedTime = 0;
    private long showStartTime = 0;
    /**
     * Counts closed ads; it goes into the "count" log field.
     */
    private int adCount = 0;
    private String source = "";
    private final String uuid = "YOUR_APS_SLOT_UUID";

    public IronSourceNewRewardHandler(LevelPlayRewardedAd _rewardedAd, IronSourceRewardMultiAdUnit.ESHOW_REWARD_AD_UNIT _adUnit) {

        rewardedAd = _rewardedAd;
        adUnit = _adUnit;
    }

    /**
     * Builds the analytics payload by adding ad-unit, network, revenue, timing and, on "success",
     * currency fields to the JSON attribute string passed in. If phoenixAttributes does not parse,
     * json stays null and "" is returned. A JSONException from a later put leaves json set, so the
     * fields added so far are still returned.
     */
    private String buildLogJson(LevelPlayAdInfo adInfo, String phoenixAttributes, String state, String errorString) {
        String logJsonString = "";
        JSONObject json = null;
        try {
            json = new JSONObject(phoenixAttributes);
            String waterfallType = "notMultiAd";
            String adUnitType = "";
            boolean multiAdStatus = false;
            // NONE matches no case, so the defaults "notMultiAd", "" and false are kept.
            switch (adUnit) {
                case REWARD_NO_MULTI:
                    adUnitType = "";
                    multiAdStatus = false;
                    waterfallType = "notMultiAd";
                    break;
                case REWARD_HIGH:
                    adUnitType = "Reward_High";
                    multiAdStatus = true;
                    waterfallType = "high";
                    break;
                case REWARD_MED:
                    adUnitType = "Reward_Med";
                    multiAdStatus = true;
                    waterfallType = "med";
                    break;
                case REWARD_LOW:
                    adUnitType = "Reward_Low";
                    multiAdStatus = true;
                    waterfallType = "low";
                    break;
            }
            json.put("waterfall_type", waterfallType);
            // Filled only when showRewardedVideo stored a true roughFallback, for example "Rough |
            // Reward_High=" followed by the network name; otherwise it is empty.
            String fallbackInfo = roughFallback ? ("Rough | " + adUnitType) + "=" + adInfo.getAdNetwork() : "";
            json.put("multi_ad_fallback", fallbackInfo);
            json.put("multi_ad_status", multiAdStatus);
            json.put("network", adInfo.getAdNetwork());
            json.put("state", state);
            // Revenue is scaled by 1000, so a revenue of 0.002 is logged as 2.0.
            json.put("value", (float) (adInfo.getRevenue() * 1000));
            if (Objects.equals(state, "fail")) {
                json.put("error_string", errorString);
            }
            json.put("source", source);
            json.put("count", adCount);

            // Currency fields go only on "success" events; "attempt" and "fail" events leave them
            // out.
            if (Objects.equals(state, "success")) {
                // A signed change becomes a gain/spend pair: 10 gives gain 10, spend 0; -5 gives
                // gain 0, spend 5; 0 gives 0 and 0.
                int coinGain = coinChange > 0 ? coinChange : 0;
                int coinSpend = coinChange > 0 ? 0 : -coinChange;
                json.put("coin_gain", coinGain);
                json.put("coin_spend", coinSpend);

                int gemGain = gemChange > 0 ? gemChange : 0;
                int gemSpend = gemChange > 0 ? 0 : -gemChange;
                json.put("gem_gain", gemGain);
                json.put("gem_spend", gemSpend);

                int ticketGain = ticketChange > 0 ? ticketChange : 0;
                int ticketSpend = ticketChange > 0 ? 0 : -ticketChange;
                json.put("ticket_gain", ticketGain);
                json.put("ticket_spend", ticketSpend);

                String adUnitId = "";
                switch (adUnit) {
                    case REWARD_NO_MULTI:
                        adUnitId = IronSourceRewardMultiAdUnit.rewardNoMultiAdKey;
                        break;
                    case REWARD_HIGH:
                        adUnitId = IronSourceRewardMultiAdUnit.rewardHighAdKey;
                        break;
                    case REWARD_MED:
                        adUnitId = IronSourceRewardMultiAdUnit.rewardMedAdKey;
                        break;
                    case REWARD_LOW:
                        adUnitId = IronSourceRewardMultiAdUnit.rewardLowAdKey;
                        break;
                }
                json.put("ad_unit_id", adUnitId);
            }

            json.put("game_mode", gameMode);
            json.put("song_name", songName);
            json.put("music_id", musicId);
            // Times are converted to seconds: a request at 1000 ms filled at 2500 ms gives 1.5.
            // Wait time uses showStartTime, which showRewardedVideo sets just before it logs the
            // "attempt".
            float adFillTime = (loadedTime - requestStartTime) / 1000.0f;
            float adWaitTime = (showStartTime - loadedTime) / 1000.0f;
            json.put("ad_fill_time", adFillTime);
            json.put("ad_wait_time", adWaitTime);

        } catch (JSONException ex) {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Rewarded ads logging.", "JsonString = " + phoenixAttributes, ex);
        }

        // json is null only when phoenixAttributes failed to parse.
        if (json != null) {
            logJsonString = json.toString();
        }

        return logJsonString;
    }

    private void retryRequest() {
        requestAd3();
    }

    /**
     * Starts a load. The timestamp and flags are set before the canRequestAd check, so a call made
     * while a load is in flight only updates them and returns.
     */
    private void requestAd3() {
        requesting = true;
        metaOrGoogle = false;
        requestStartTime = System.currentTimeMillis();
        if (!canRequestAd) {
            return;
        }
        canRequestAd = false;
        loadedAdInfo = null;

        // Create DTBAdNetworkInfo object with UNITY_LEVELPLAY AdNetwork
        DTBAdNetworkInfo unityLevelPlayAdNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.UNITY_LEVELPLAY);
        // Create DTBAdRequest with unityLevelPlayAdNetworkInfo
        DTBAdRequest dtbAdRequest = new DTBAdRequest(unityLevelPlayAdNetworkInfo);

        // Request a 320x480 video slot
        dtbAdRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_APS_SLOT_UUID"));

        // Load the DTB ad request
        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                new StringBuilder().append("[IronSourceNewRewardHandler] requestAd(): APS failed, message: ").append(adError.getMessage());
                // When the bid request fails, the ad is still loaded, just without any bid data.
                getRewardedAd().loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // Wraps the bid info, price point and slot uuid under the rewarded-video ad-unit
                // key, which is the shape passed to IronSource.setNetworkData. A JSONException
                // skips this step and the load still happens.
                try {
                    JSONObject BidInfo = new JSONObject();
                    BidInfo.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                    BidInfo.put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse));
                    BidInfo.put("uuid", uuid);

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(IronSource.AD_UNIT.REWARDED_VIDEO.toString(), BidInfo);

                    // Forward the APS bid info to IronSource before loading the ad.
                    IronSource.setNetworkData("APS", jsonObj);
                } catch (JSONException e) {
                }

                getRewardedAd().loadAd();
            }
        });

        Log.d("MultiAdUnit", "Multi Reward Ad loaded start\nmRewardAdUnit:" + adUnit.toString());
    }

    @Override
    public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
        // A successful load clears the failure backoff and the last error and frees canRequestAd
        // for the next request.
        failCount = 0;
        canRequestAd = true;
        requesting = false;
        loadedTime = System.currentTimeMillis();
        loadedAdInfo = adInfo;
        loadError = null;

        Log.d("MultiAdUnit", "Multi Reward Ad loaded\nmRewardAdUnit:" + adUnit.toString() + "\nnetwork:" + loadedAdInfo.getAdNetwork());

        // The flag comes from IronSourceManager.useRoughModeFallbackForAdNetwork for the loaded
        // network; selectBestAdUnit gives priority to a handler where it is true.
        metaOrGoogle = IronSourceManager.useRoughModeFallbackForAdNetwork(loadedAdInfo.getAdNetwork());
        // The native notification runs on the Cocos2d-x GL thread rather than on the SDK callback
        // thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onAdsLoaded();
            }
        });
    }

    /**
     * Asks the SDK directly instead of reading loadedAdInfo, which can still hold stale info.
     */
    public boolean IsAdLoadedSuccess() {
        return rewardedAd.isAdReady();
    }

    /**
     * 创建激励视频广告.
     */
    public void createRewardedVideoAd() {
        requestAd3();
    }

    private boolean metaOrGoogle = false;

    public boolean getIsMetaOrGoogle() {
        return metaOrGoogle;
    }

    /**
     * An ongoing request is reported ahead of a stored error, and "unknown" is returned when
     * neither applies.
     */
    public String getLoadFailedMessage() {

        if (requesting) {
            return "Ad is requesting";
        }

        if (loadError != null) {
            return "No fill, code:" + loadError.getErrorCode() + " msg:" + loadError.getErrorMessage();
        }

        return "unknown";
    }

    public LevelPlayAdInfo getLoadedAdInfo() {
        return loadedAdInfo;
    }

    public boolean isPlayingAd() {
        return playingAd;
    }

    @Override
    public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
        //Called when Ad is Displayed
        playingAd = true;

    }

    /**
     * Reset in showRewardedVideo and set by onAdRewarded; the close and display-failure callbacks
     * report it to NativeUtil.onVideoOver.
     */
    private boolean rewarded = false;

    @Override
    public void onAdRewarded(@NonNull LevelPlayReward reward, @NonNull LevelPlayAdInfo adInfo) {
        rewarded = true;
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {
        //Called when Ad is closed; loads the next Rewarded Ad
        playingAd = false;

        NativeUtil.onVideoOver(rewarded);
        NativeUtil.setAdCooldown();

        // adCount goes up before the log is built, so the first closed ad logs count 1, while its
        // "attempt" event logged 0.
        adCount++;

        String jsonString = buildLogJson(adInfo, NativeUtil.getPhoenixAttributesJsonString(), "success", "");

        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_success", "");
        //Log to phoenix
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", jsonString);

        // Starts loading the next ad straight after the close.
        requestAd3();
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
        //Called when state of Rewarded Ad changed, containing updated ad info such as auction price or ad network
        LevelPlayRewardedAdListener.super.onAdInfoChanged(adInfo);
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {
        //Called when Ad is Clicked
        LevelPlayRewardedAdListener.super.onAdClicked(adInfo);
    }

    /**
     * A failed display reports the reward flag and logs a "fail" event with the SDK message.
     * Unlike a close, it sets no cooldown and does not change adCount.
     */
    @Override
    public void onAdDisplayFailed(@NotNull LevelPlayAdError error, @NonNull LevelPlayAdInfo adInfo) {
        //Called when Ad is failed to show
        playingAd = false;

        String errorString = error.getErrorMessage();

        String jsonString = buildLogJson(adInfo, NativeUtil.getPhoenixAttributesJsonString(), "fail", errorString);

        KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_fail", "");
        //Log to phoenix
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", jsonString);

        NativeUtil.onVideoOver(rewarded);

        requestAd3();
    }

    @Override
    public void onAdLoadFailed(@NonNull LevelPlayAdError advertiserError) {
        loadError = advertiserError;
        canRequestAd = true;
        metaOrGoogle = false;
        requesting = false;
        failCount++;
        // Exponential backoff capped at 2^6: the first failure waits 2000 ms, the second 4000 ms,
        // and the sixth and later failures wait 64000 ms.
        long retryDelay = 1000 * (long) (Math.pow(2, Math.min(6, failCount)));
        Log.d("MultiAdUnit", "Multi Reward Ad loaded fail\n" + loadError.getErrorMessage() + "\nmRewardAdUnit:" + adUnit.toString());

        // A Handler made with no arguments posts to the Looper of the thread that runs this
        // callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                retryRequest();
            }
        }, retryDelay);
    }

    /**
     * Signed currency deltas for the current show; buildLogJson splits them into gain and spend.
     */
    private int coinChange = 0;
    private int gemChange = 0;
    private int ticketChange = 0;

    /**
     * Shows only when the SDK reports the ad ready. The logging context is stored in any case, but
     * the attempt log and showAd run only when loadedAdInfo is set.
     */
    public void showRewardedVideo(String _source, int _coinChange, int _gemChange, int _ticketChange, String _gameMode, String _songName, String _musicId, boolean _roughFallback) {
        Log.d("MultiAdUnit", "showRewardedVideo Multi reward Ad start");
        if (rewardedAd.isAdReady()) {
            source = _source;
            Log.d("MultiAdUnit", "showRewardedVideo Multi reward Ad ready");
            coinChange = _coinChange;
            gemChange = _gemChange;
            ticketChange = _ticketChange;
            gameMode = _gameMode;
            songName = _songName;
            musicId = _musicId;

            // Cleared before each show so a reward from an earlier ad does not carry over.
            rewarded = false;
            if (loadedAdInfo != null) {
                roughFallback = _roughFallback;
                Log.d("MultiAdUnit", "showRewardedVideo Multi reward Ad show network:" + loadedAdInfo.getAdNetwork());
                String phoenixAttributesJsonString = NativeUtil.getPhoenixAttributesJsonString();
                // Set before buildLogJson so the "attempt" event records the wait since the load.
                showStartTime = System.currentTimeMillis();

                String logString = buildLogJson(loadedAdInfo, phoenixAttributesJsonString, "attempt", "");

                KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_attempt", "");
                //Log to phoenix
                KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video", logString);

                rewardedAd.showAd(AppActivity.getActivityRef());
            }
        }
    }

    /**
     * Stores the metaOrGoogle result that the selector passed to showRewardedVideo; buildLogJson
     * reads it for the fallback field.
     */
    private boolean roughFallback = false;

    private LevelPlayRewardedAd getRewardedAd() {
        return rewardedAd;
    }
}
