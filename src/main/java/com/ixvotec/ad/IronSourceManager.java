/*
 * Holds one shared ad-mediation controller that starts LevelPlay together with Amazon APS, tracks
 * the init state, and passes interstitial and rewarded requests and shows to ad-unit objects
 * created on demand. InitializeIronSource hands an IronSourceInitListener to LevelPlay, and that
 * listener updates the flags through the package-level static accessors. On failure the listener
 * clears the flags and schedules another InitializeIronSource call with backoff. On success it
 * sets initialized, creates both ad units and replays any request that RequestAds left pending. As
 * activity lifecycle callbacks, it forwards resume and pause to IronSource.
 */
package com.ixvotec.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.ixvotec.tile2.GameApp;
import com.ironsource.mediationsdk.IronSource;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayInitRequest;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers share one instance through getInstance, and the lifecycle callbacks below run only once
 * this object is registered with the Application.
 */
public class IronSourceManager implements Application.ActivityLifecycleCallbacks {

    // Init state - NOT final so re-init can update them
    private boolean initializing = false;
    /**
     * Only the init listener's success path sets this to true, and RequestInterstitial and
     * RequestRewardedVideo return early while it is false.
     */
    private boolean initialized = false;
    /**
     * Records a RequestAds call made before init finished; the init listener calls RequestAds
     * again on success and then clears this flag.
     */
    private boolean requestPending = false;
    /**
     * App key given to the LevelPlay init request builder on every init attempt.
     */
    private final String levelPlayAppKey = "YOUR_LEVELPLAY_APP_KEY";
    /**
     * Key passed to the Amazon APS AdRegistration call that runs before each LevelPlay init.
     */
    private final String amazonAppKey = "YOUR_APS_APP_ID";

    // Retry state for failed initialization (unlimited retries with exponential backoff)
    private int initFailCount = 0;

    /**
     * getInstance creates this on first use; it is package-private, so code in this package can
     * read it directly.
     */
    static IronSourceManager instance = null;

    public IronSourceManager() {
    }

    /**
     * Log init result to analytics
     */
    private void logInitEvent(boolean success, String errorMessage, int errorCode, boolean isReInit) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("mediation", "IronSource");
            jsonObject.put("success", success ? "true" : "false");
            jsonObject.put("error_message", errorMessage);
            jsonObject.put("error_code", errorCode);

            // Seconds since app start as a fraction, e.g. 12345 ms elapsed logs 12.345.
            double timeSec = (System.currentTimeMillis() - GameApp.getAppStartTimeMillis()) / 1000.0;
            jsonObject.put("time_sec", timeSec);
            jsonObject.put("is_reinit", isReInit ? "true" : "false");
        } catch (JSONException e) {
            // On a JSON error the event is still sent below, carrying whatever fields were already
            // put.
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Init ads logging.",
                    "JsonString = " + (jsonObject == null ? "" : jsonObject.toString()), e);
        }

        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Init", jsonObject == null ? "" : jsonObject.toString());
    }
    /**
     * These package-level accessors let IronSourceInitListener read and write this object's
     * private init state from its callbacks.
     */
    static int getInitFailCount(IronSourceManager manager) {
        return manager.initFailCount;
    }
    static boolean isRequestPending(IronSourceManager manager) {
        return manager.requestPending;
    }

    static void setInitialized(IronSourceManager manager, boolean initialized) {
        manager.initialized = initialized;
    }
    static void setInitFailCount(IronSourceManager manager, int i) {
        manager.initFailCount = i;
    }
    static void setInitializing(IronSourceManager manager, boolean initializing) {
        manager.initializing = initializing;
    }
    static void setRequestPending(IronSourceManager manager, boolean requestPending) {
        manager.requestPending = requestPending;
    }
    static void logInitResult(IronSourceManager manager, boolean success, String errorMessage, int errorCode, boolean isReInit) {
        manager.logInitEvent(success, errorMessage, errorCode, isReInit);
    }
    public static IronSourceManager getInstance() {
        // Double-checked creation: the class lock is taken only while no instance exists, and the
        // second null check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (IronSourceManager.class) {
                if (instance == null) {
                    instance = new IronSourceManager();
                }
            }
        }
        return instance;
    }


    public static boolean useRoughModeFallbackForAdNetwork(String network) {
        // The flight value is a comma-separated list of network names, and an empty value yields a
        // single empty entry.
        String fallbackFlight = FlightHelper.getFlightValue("MultiAdConfig", "roughmodefallback", "value", "");
        String[] split = fallbackFlight.split(",");
        for (String oneFallback : split) {
            // Matching is exact and case-sensitive with no trimming, so for the list "a, b" the
            // network "b" does not match the second entry " b".
            if (oneFallback.compareTo(network) != 0) {
                continue;
            }

            Log.d("MultiAdUnit", "network:" + network + " useFallback");
            return true;
        }

        return false;
    }

    /**
     * Initialize IronSource and APS using LevelPlay unified API
     * This will initialize both IronSource and Amazon APS
     */
    public void InitializeIronSource(Activity activity) {
        // Blocks a second init while one is in flight or already done; the init listener clears
        // initializing on both outcomes, so its delayed retry passes this check after a failure.
        if (initializing || initialized) {
            return;
        }
        initializing = true;

        // Set up impression data listener
        if(impressionDataListener == null){
            impressionDataListener = new IronSourceImpressionDataListener();
            LevelPlay.addImpressionDataListener(impressionDataListener);
        }


        // Initialize Amazon APS
        Log.d("IronSource", "[IronSourceManager] init APS");
        // APS registration runs again on each retry, before the LevelPlay init call.
        AdRegistration.getInstance(amazonAppKey, activity);

        // Ad formats we use
        List<LevelPlay.AdFormat> adFormats = Arrays.asList(
                LevelPlay.AdFormat.INTERSTITIAL,
                LevelPlay.AdFormat.REWARDED
        );

        // Build initialization request
        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(levelPlayAppKey)
                .withLegacyAdFormats(adFormats)
                .build();

        // Initialize LevelPlay (which includes IronSource)
        LevelPlay.init(activity, initRequest, new IronSourceInitListener(this, activity));
    }

    public void RequestAds() {
        // Before init finishes, the request is only remembered; the init listener calls this
        // method again on success.
        if(initialized){
            RequestInterstitial();
            RequestRewardedVideo();
        }
        else{
            requestPending = true;
        }
    }

    public void RequestInterstitial()
    {
        if(!initialized) {
            return;
        }

        // The init listener may already have created the unit; creating it here covers the case
        // where it has not.
        if(interstitialAdUnit == null) {
            interstitialAdUnit = new IronSourceInterstitialMultiAdUnit();
            interstitialAdUnit.createIntAdListener();
        }

        interstitialAdUnit.createInterstitialAd();
    }
    public void RequestRewardedVideo()
    {
        if(!initialized) {
            return;
        }

        if(rewardAdUnit == null) {
            rewardAdUnit = new IronSourceRewardMultiAdUnit();
            rewardAdUnit.createRewardAdListener();
        }

        rewardAdUnit.createRewardAd();
    }
    public void ShowDebugger() {
        // Opens the IronSource test suite with the Cocos2dx activity context rather than a
        // passed-in activity.
        IronSource.launchTestSuite(Cocos2dxActivity.getContext());
    }

    public String getIntAdLoadFailedMessage() {
        // Returns fixed text while no interstitial unit exists, which holds until a successful
        // init.
        if(interstitialAdUnit == null) {
            return "Multi Int Ad is not init";
        }

        return interstitialAdUnit.getIntLoadFailedMessage();
    }

    public String getRewardAdLoadFailedMessage() {
        if(rewardAdUnit == null) {
            return "Multi Reward Ad is not init";
        }
        return rewardAdUnit.getRewardLoadFailedMessage();
    }

    public boolean hasInterstitial() {
        Log.d("MultiAdUnit", "IronSourceManager hasInterstitial start");
        // Returns false before the ad unit exists; the second log line marks reaching the unit's
        // readiness check, not that an ad is ready.
        if(interstitialAdUnit == null) {
            return false;
        }
        Log.d("MultiAdUnit", "IronSourceManager hasInterstitial success");
        return interstitialAdUnit.isAdReady();
    }

    public boolean hasRewardedVideo() {
        Log.d("MultiAdUnit", "IronSourceManager hasRewardedVideo start");
        if(rewardAdUnit == null) {
            return false;
        }
        Log.d("MultiAdUnit", "IronSourceManager hasRewardedVideo success");
        return rewardAdUnit.isRewardAdReady();
    }
    public boolean isPlayingAd() {
        boolean result = false;

        if(interstitialAdUnit != null) {
            // A non-short-circuit OR, so the result is true if either unit reports an ad playing.
            result = result | interstitialAdUnit.isPlayingAd();
        }

        if(rewardAdUnit != null) {
            result = result | rewardAdUnit.isPlayingAd();
        }

        return result;
    }
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Resume and pause are forwarded to IronSource for every activity.
        IronSource.onResume(activity);
    }


    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        IronSource.onPause(activity);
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

    /**
     * Set default no consent for ads
     */
    public void SetDefualtNoConsent() {
        // The init listener calls this when the consent flight is off; it passes true to LevelPlay
        // consent and sets the do_not_sell metadata to "false".
        LevelPlay.setConsent(true);
        LevelPlay.setMetaData("do_not_sell", "false");
        Log.d("CMPDEBUG", "set default no");
    }

    IronSourceInterstitialHandler interstitialHandler = null;
    IronSourceRewardedHandler rewardedHandler = null;

    IronSourceImpressionDataListener impressionDataListener = null;
    /**
     * The init listener creates both units on success, or the request methods create them on
     * demand; the show methods below do nothing while a unit is null.
     */
    IronSourceInterstitialMultiAdUnit interstitialAdUnit = null;
    IronSourceRewardMultiAdUnit rewardAdUnit = null;


    public void showInterstitial(String source, String gameModeName, String songName, String musicIDName) {
        if(interstitialAdUnit != null) {
            interstitialAdUnit.showInterstitial(source, gameModeName, songName, musicIDName);
        }
    }
    public void showRewardedVideo(String source, int count, int coin, int gem, String gameModeName, String songName, String musicIDName) {
        if(rewardAdUnit != null) {
            rewardAdUnit.showRewardedVideo(source, count, coin, gem, gameModeName, songName, musicIDName);
        }
    }
}
