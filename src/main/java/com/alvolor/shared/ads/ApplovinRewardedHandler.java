/*
 * Wraps one MAX rewarded ad unit: it loads the ad, retries failed loads with a growing delay,
 * shows the ad with the caller's reward context, and reports each outcome to native code and as an
 * LTV_Ad_Video event. initAd must run first, because hasRewardedVideo, requestAd and
 * showRewardedVideo all call the MaxRewardedAd it creates. requestAllowed gates loading: a request
 * made while the gate is closed only sets adLoading and a new start time, and onActivityResumed
 * reissues it later. The first load attaches an Amazon bid as a local extra before calling MAX;
 * later loads go to MAX directly. The next load starts as soon as an ad is hidden or fails to
 * display.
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.unity3d.services.core.properties.ClientProperties;

import dev.norvanex.lib.NorvanexEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApplovinRewardedHandler implements MaxRewardedAdListener, Application.ActivityLifecycleCallbacks{
    private MaxRewardedAd rewardedAd = null;
    private int loadRetryCount = 0;
    private boolean adShowing = false;
    private boolean adLoading = false;
    /**
     * Gate for requestAd. It is false while a real load is in flight or while the activity is
     * paused, and load results and resume reopen it.
     */
    private boolean requestAllowed = true;
    private boolean isFallbackNetwork = false;
    private boolean allowBackgroundLoad = false;
    /**
     * True from pause until resume. While it is set, a failed load leaves the gate closed, so the
     * scheduled retry only records a pending request.
     */
    private boolean loadsPaused = false;
    /**
     * True only from an actual loadAd call until its loaded or failed callback. This lets resume
     * tell a real in-flight load apart from a request the gate blocked.
     */
    private boolean loadInFlight = false;
    private boolean fallbackEnabled = false;

    /**
     * Together with loadedTime and showStartTime, this gives the fill and wait durations reported
     * in each event.
     */
    private long requestStartTime = 0;
    private long loadedTime = 0;
    private long showStartTime = 0;

    private int successCount = 0;
    private String source = "";
    private int coinAmount = 0;
    private int gemAmount = 0;
    private int ticketAmount = 0;
    /**
     * Reset to false before each show and set by onUserRewarded. Its value is handed to native
     * code when the ad closes.
     */
    private boolean userRewarded = false;

    /**
     * Only the first load goes through the Amazon bid request; every later load calls MAX
     * directly.
     */
    private boolean firstRequest = true;
    private final String amazonSlotId = "YOUR_AMAZON_REWARDED_SLOT_ID";
    private MaxError lastError;
    private MaxAd loadedAd = null;

    //multi ad
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";
    private ApplovinRewardedMultiAdUnit.ESHOW_REWARD_AD_UNIT rewardAdUnitType;

    /**
     * Appends key=value to the list. A null list or key skips the entry, and a null value becomes
     * empty, so ("network", null) adds "network=".
     */
    public static void addPair(ArrayList<String> arrList, String key, Object value) {
        if(arrList!=null && key != null) {
            String objStr = value==null?"":String.valueOf(value);
            arrList.add(key+"="+objStr);
        }
    }

    /**
     * Builds one LTV_Ad_Video event from the unit type, the given ad and the context stored by the
     * last showRewardedVideo call. A null ad produces empty network and value fields.
     */
    private void logRewardEvent(MaxAd ad, String state, String err_str)
    {
        ArrayList<String> arr_log = new ArrayList<String>();

        String waterfall_type = "notMultiAd";
        String adunit_id = "";
        String unit_name = "";
        boolean is_multi_ad = false;

        // rewardAdUnitType is set by initAd, so this method needs initAd to have run first.
        switch (this.rewardAdUnitType) {
            case REWARD_NO_MULTI:
                waterfall_type = "notMultiAd";
                adunit_id = "YOUR_REWARD_AD_UNIT_ID";
                unit_name = "";
                break;
            case REWARD_HIGH:
                waterfall_type = "high";
                adunit_id = "YOUR_REWARD_HIGH_AD_UNIT_ID";
                is_multi_ad = true;
                unit_name = "Reward_High";
                break;
            case REWARD_MED:
                waterfall_type = "med";
                adunit_id = "YOUR_REWARD_MED_AD_UNIT_ID";
                is_multi_ad = true;
                unit_name = "Reward_Med";
                break;
            case REWARD_LOW:
                waterfall_type = "low";
                adunit_id = "YOUR_REWARD_LOW_AD_UNIT_ID";
                is_multi_ad = true;
                unit_name = "Reward_Low";
                break;
        }

        ApplovinRewardedHandler.BiConsumerCompat<String,Object> addLog = (key, value) -> addPair(arr_log, key, value);

        addLog.accept("waterfall_type", waterfall_type);
        addLog.accept("ad_unit_id", adunit_id);

        // Filled only when the last show enabled the fallback. For example it becomes "Rough |
        // Reward_High=" followed by the ad's network name, or nothing after "=" when there is no
        // ad.
        String fallback_status = "";
        if (fallbackEnabled) {
            if (ad != null)
                fallback_status = "Rough | " + unit_name + "=" + ad.getNetworkName();
            else
                fallback_status = "Rough | " + unit_name + "=";
        }
        addLog.accept("multi_ad_fallback", fallback_status);

        addLog.accept("multi_ad_status", is_multi_ad);
        if(ad!=null) {
            addLog.accept("network", ad.getNetworkName());
            // Revenue 0.0125 dollars is reported as 12.5.
            addLog.accept("value", (float)(ad.getRevenue()*1000)); //dollar to milli dollar
        }
        else {
            addLog.accept("network", "");
            addLog.accept("value", "");
        }
        addLog.accept("state", state);

        if("fail".equals(state)) {
            addLog.accept("error_string", err_str);
        }

        addLog.accept("source", source);
        addLog.accept("count", successCount);

        // Signed amounts are split into gain and spend: coinAmount -30 gives coin_gain 0 and
        // coin_spend 30, while 50 gives coin_gain 50 and coin_spend 0.
        if("success".equals(state)) {
            int coin_gain = coinAmount>=0 ? coinAmount:0;
            int coin_spend = coinAmount>=0 ? 0:(-coinAmount);
            addLog.accept("coin_gain", coin_gain);
            addLog.accept("coin_spend", coin_spend);
            int gem_gain = gemAmount>=0 ? gemAmount:0;
            int gem_spend = gemAmount>=0 ? 0:(-gemAmount);
            addLog.accept("gem_gain", gem_gain);
            addLog.accept("gem_spend", gem_spend);
            int ticket_gain = ticketAmount>=0 ? ticketAmount:0;
            int ticket_spend = ticketAmount>=0 ? 0:(-ticketAmount);
            addLog.accept("ticket_gain", ticket_gain);
            addLog.accept("ticket_spend", ticket_spend);
        }

        addLog.accept("game_mode", gameMode);
        addLog.accept("song_name", songName);
        addLog.accept("music_id", musicId);


        // Uses the most recent timestamps. A load that finishes 2500 ms after its request gives
        // ad_fill_time 2.5.
        float AdLoadingTime = (loadedTime - requestStartTime) / 1000.0f;
        addLog.accept("ad_fill_time", AdLoadingTime);

        float AdWaitingTime = (showStartTime - loadedTime) / 1000.0f;
        addLog.accept("ad_wait_time", AdWaitingTime);

        String[] log_array = arr_log.toArray(new String[]{});
        KaAdsUtil.nativeLogPhoenixEventByArray("LTV_Ad_Video", log_array);
    }

    private boolean isRoughFallbackNetwork(String networkName) {
        boolean is_fallback = false;

        String fallback_network = KaAdsConfig.getRoughFallbackRV();
        // Items are split on commas and compared exactly, with no trimming. With the list "A,B", a
        // network named "B" matches but " B" would not.
        String[] fallback_arr = fallback_network.split(",");
        for (String item : fallback_arr) {
            if (item.compareTo(networkName) == 0) {
                is_fallback = true;
                break;
            }
        }

        return  is_fallback;
    }

    /**
     * Creates the MAX ad only once. Later calls, even with another unit id or type, change
     * nothing.
     */
    void initAd(MaxAdRevenueListener ad_listener, String unit_id, ApplovinRewardedMultiAdUnit.ESHOW_REWARD_AD_UNIT unit_type)
    {
        if(rewardedAd==null) {
            rewardedAd = MaxRewardedAd.getInstance(unit_id);
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(ad_listener);
            rewardAdUnitType = unit_type;
        }
    }

    public boolean getIsFallbackNetwork() {
        return isFallbackNetwork;
    }

    /**
     * While a request is pending, that state is reported. Otherwise the message is built from the
     * last load error, with one entry per network in its waterfall, or is "unknown" after a
     * successful load.
     */
    public String getLoadFailedMessage() {
        if(adLoading) {
            return "Ad is requesting";
        }

        String retValue = "unknown";

        if (lastError != null) {
            retValue = "No fill, code:" + lastError.getCode();
            retValue += " msg:" + lastError.getMessage();

            MaxAdWaterfallInfo waterfallInfo = lastError.getWaterfall();
            if (waterfallInfo != null) {
                List<MaxNetworkResponseInfo> responseArray = waterfallInfo.getNetworkResponses();
                for (MaxNetworkResponseInfo response : responseArray) {
                    retValue += " error:" + response.getError() + " adLoadState:" + response.getAdLoadState();
                }
            }
        }

        return retValue;
    }

    public MaxAd getLoadedAdInfo() {
        return loadedAd;
    }

    /**
     * Requires initAd to have run, since it reads the MAX ad directly.
     */
    public boolean hasRewardedVideo() {
        // Check if ad is ready to be shown
        return rewardedAd.isReady();

    }

    public boolean isPlayingAd()
    {
        return adShowing;
    }



    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'

        // Reset retry attempt
        loadRetryCount = 0;
        // Reopens the gate and ends the in-flight state, so the next requestAd issues a real load.
        requestAllowed = true;
        adLoading = false;
        loadInFlight = false;
        loadedTime = System.currentTimeMillis();
        lastError = null;
        loadedAd = ad;

        // Recomputed for every loaded ad from the comma-separated config list.
        isFallbackNetwork = isRoughFallbackNetwork(ad.getNetworkName());

        // Native code is notified on the engine's GL thread rather than on the thread that
        // delivered this callback.
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KaAdsUtil.nativeOnRVLoaded();
            }
        });
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {

        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        loadRetryCount++;
        // While paused, the gate stays closed. The delayed requestAd below then only marks a
        // pending load, which onActivityResumed starts later.
        requestAllowed = !loadsPaused;
        adLoading = false;
        loadInFlight = false;
        lastError = error;

        // The first failure waits 2 s and the second 4 s; from the sixth failure on, the wait
        // stays at 64 s.
        long mills = TimeUnit.SECONDS.toMillis((long)Math.pow(2.0, Math.min(6, loadRetryCount)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, mills);
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        adShowing = true;
        // Start of display; logRewardEvent subtracts loadedTime from it to get the wait time.
        showStartTime = System.currentTimeMillis();

        logRewardEvent(ad, "attempt", "");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        adShowing = false;

        // Rewarded ad is hidden. Pre-load the next ad
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KaAdsUtil.nativeOnAdHidden(userRewarded);
            }
        });

        KaAdsUtil.nativeResetIntTimer(true);
        // Incremented before logging, so the first completed ad is reported with count 1.
        successCount++;

        // Logged before requestAd resets requestStartTime, so the fill and wait times still
        // describe the ad that was just shown.
        logRewardEvent(ad, "success", "");
        requestAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {}

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Uses the same native hidden callback as onAdHidden, but successCount is not incremented
        // and the event is logged as "fail" with the error text.
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KaAdsUtil.nativeOnAdHidden(userRewarded);
            }
        });
        logRewardEvent(ad, "fail", error.getMessage());

        requestAd();
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // Rewarded ad was displayed and user should be rewarded
        userRewarded = true;
    }

    public void requestAd()
    {
        // Set before the gate check, so a blocked request is still remembered for
        // onActivityResumed and carries a current start time.
        adLoading = true;
        requestStartTime = System.currentTimeMillis();
        if(!requestAllowed) {
            return;
        }

        // Closed until onAdLoaded or onAdLoadFailed reopens it, so overlapping calls do not start
        // a second load.
        requestAllowed = false;
        loadInFlight = true;

        if(firstRequest) {
            firstRequest = false;

            // Load the ad
            DTBAdRequest loader = new DTBAdRequest(ClientProperties.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            // Requests a 320x480 video bid for the rewarded slot.
            loader.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonSlotId));

            // MAX loads in both outcomes: a failed bid is attached as amazon_ad_error and a
            // successful one as amazon_ad_response.
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // Call MAX loadAd API.
                    rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    rewardedAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    // Call MAX loadAd API.
                    rewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    rewardedAd.loadAd();
                }
            });
        }
        else {
            // Load the ad
            rewardedAd.loadAd();
        }
    }

    public void showRewardedVideo(String source, int coinAmount, int gemAmount, int ticketAmount, String gameMode, String songName, String musicId, boolean fallbackEnabled)
    {
        // Does nothing when no ad is ready. The reward context is stored before showAd so that the
        // display and hide callbacks log it.
        if (rewardedAd.isReady())
        {
            this.source = source;
            this.coinAmount = coinAmount;
            this.gemAmount = gemAmount;
            this.ticketAmount = ticketAmount;

            // Cleared for this show so that a reward from an earlier ad is not reported again.
            userRewarded = false;

            this.gameMode = gameMode;
            this.songName = songName;
            this.musicId = musicId;

            // Show the ad
            rewardedAd.showAd();

            this.fallbackEnabled = fallbackEnabled;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // If a load is still in flight, the gate stays closed until that load's own callback
        // reopens it.
        requestAllowed = !loadInFlight;
        loadsPaused = false;
        // Restarts a request that was blocked while the activity was paused.
        if(adLoading && !loadInFlight) {
            requestAd();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // allowBackgroundLoad starts false, so by default a pause closes the gate and holds new
        // loads until resume.
        if(!allowBackgroundLoad) {
            requestAllowed = false;
            loadsPaused = true;
        }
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

    public interface BiConsumerCompat<T,U> {
        public void accept(T first, U second);
    }
}
