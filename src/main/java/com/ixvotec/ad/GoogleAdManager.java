/*
 * Runs Google Mobile Ads for the game: it passes privacy choices to each mediated network, starts
 * the SDK with retries, and then gets interstitial and rewarded ads either through the preloader
 * APIs or through single loads handled by listener classes. A singleton from getInstance holds all
 * the state, and its flight config is read once when it is created. InitlizeGoogleAdManagerWithCMP
 * must run first: preloading, the debug menu and the onAdsSDKInitialized signal only follow a
 * successful initialization or the preload timeout. Showing an ad takes one from the preloader,
 * attaches full-screen and paid-event callbacks, and logs attempt, success and fail events with
 * context from the caller. Results reach the engine through NativeUtil on the Cocos2d-x GL thread,
 * and package-level static accessors let the listener and callback classes share the same
 * per-format state.
 */
package com.ixvotec.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.helpers.RamHelper;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.tenjin.android.TenjinSDK;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VunglePrivacySettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAdManager {

    /**
     * Maps the adapter class names reported by MobileAds initialization and by ad response info to
     * the short network labels used in init and revenue events; getAdNetworkName returns "Unknown"
     * for any class not listed here.
     */
    private static final Map<String, String> adapterNetworkNames = new HashMap<>();
    /**
     * Created lazily by getInstance; it is package-private, so code in this package can read or
     * replace it directly.
     */
    static GoogleAdManager instance = null;

    static {
        adapterNetworkNames.put("com.google.ads.mediation.admob.AdMobAdapter", "admob");
        adapterNetworkNames.put("com.google.ads.mediation.facebook.FacebookMediationAdapter", "facebook");
        adapterNetworkNames.put("com.google.ads.mediation.applovin.AppLovinMediationAdapter", "applovin");
        adapterNetworkNames.put("com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "ironsourceads");
        adapterNetworkNames.put("com.google.ads.mediation.mintegral.MintegralMediationAdapter", "mintegral");
        adapterNetworkNames.put("com.google.ads.mediation.pangle.PangleMediationAdapter", "pangle");
        adapterNetworkNames.put("com.google.ads.mediation.unity.UnityMediationAdapter", "unityads");
        adapterNetworkNames.put("com.google.ads.mediation.vungle.VungleMediationAdapter", "vungle");
        adapterNetworkNames.put("com.google.ads.mediation.chartboost.ChartboostAdapter", "chartboost");
        adapterNetworkNames.put("com.google.ads.mediation.fyber.FyberMediationAdapter", "fyber");
        adapterNetworkNames.put("com.google.android.gms.ads.MobileAds", "admobMediator");
    }

    /**
     * Privacy flags filled by readFlightConfig; applyGdprConsent and applyCcpaPrivacy turn them
     * into each network's own setting, and they are read only when InitlizeGoogleAdManagerWithCMP
     * runs.
     */
    private boolean defaultConsent = true;
    private boolean doNotSell = false;
    /**
     * When false, no timeout is armed and the success branch skips preloading, so startPreloading
     * is never called and hasInterstitial and hasRewardedVideo ask preloaders that were never
     * started.
     */
    private boolean preloadEnabled = false;
    /**
     * Milliseconds after startSdkInit at which preloading starts even if initialization has not
     * reported yet; 5000 means five seconds.
     */
    private int preloadTimeoutMillis = 5000;
    /**
     * Set by whichever comes first, the timeout or a successful initialization; compareAndSet
     * makes startPreloading run at most once for the life of this instance.
     */
    private final AtomicBoolean preloadStarted = new AtomicBoolean(false);

    /**
     * Holds only the most recently posted timeout, because each startSdkInit call replaces it;
     * removeCallbacks removes only this one, and any earlier post that fires later does nothing
     * once preloadStarted is set.
     */
    private Runnable preloadTimeoutRunnable;
    /**
     * Bound to the main looper, so SDK initialization, ad loads, the debug menu and the preload
     * timeout run on the UI thread whatever thread the caller is on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * sdkInitializing is set in startSdkInit and cleared by either outcome in
     * onMobileAdsInitialized; together with sdkInitialized it blocks overlapping attempts and any
     * attempt after the first success.
     */
    private boolean sdkInitialized = false;
    private boolean sdkInitializing = false;
    /**
     * Failed initialization attempts since the last success; it sets the retry delay and the
     * is_reinit flag in logInitResult.
     */
    private int initRetryCount = 0;

    //interstitial
    private final String interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Preloader buffer sizes; startPreloading uses the low-end pair when RamHelper reports memory
     * below normal. All four start at 2 and can be replaced by flight config.
     */
    private int interstitialBufferSize = 2;
    private int interstitialLowEndBufferSize = 2;
    /**
     * The ad being shown or, on the load-listener path, the last ad loaded; interstitialEventJson
     * reads its response info, so each callback clears it only after its event is built.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * True from onAdShowedFullScreenContent until dismissal or a failed show; isPlayingAd reports
     * it.
     */
    private boolean interstitialShowing = false;
    /**
     * Counts dismissed interstitials in this process; it is raised before the success event is
     * built, so that event's count includes the ad just closed.
     */
    private int interstitialShowCount = 0;
    /**
     * Placement label from the caller; it is stored only when the preloader reports an ad and is
     * sent as source.
     */
    private String adSource = "";

    // Track per-ad presentation state for load time.
    private long interstitialRequestTime = 0;
    /**
     * Epoch milliseconds; interstitialEventJson turns load minus request into ad_fill_time and
     * show minus load into ad_wait_time. Only InterstitialLoadListener writes
     * interstitialLoadTime.
     */
    private long interstitialLoadTime = 0;
    private long interstitialShowTime = 0;

    /**
     * Game context sent with every interstitial event; the literal "null" marks a value not yet
     * given, and showInterstitial overwrites all three even when no ad is available.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";
    /**
     * Revenue from the last paid event; it is never reset to null, so later events keep reporting
     * it as value.
     */
    private AdValue interstitialAdValue = null;

    /**
     * Gate for the load path: interstitialCanRequest is false while an AdManagerInterstitialAd
     * load is in flight, and InterstitialLoadListener reopens it on success or failure;
     * interstitialRetryCount sets the reload backoff.
     */
    private boolean interstitialRequested = false;
    private boolean interstitialCanRequest = true;
    private int interstitialRetryCount = 0;

    /**
     * interstitialLoadError comes from the load path and interstitialError from the preloader;
     * only interstitialError feeds getIntLoadFailedMessage.
     */
    private LoadAdError interstitialLoadError = null;
    private AdError interstitialError = null;

    //rewarded video
    private final String rewardedAdUnitId = "ca-app-pub-0000000000000000/1111111111";

    /**
     * Rewarded counterparts of the interstitial fields above, with the same meaning, writers and
     * lifecycle.
     */
    private int rewardedBufferSize = 2;
    private int rewardedLowEndBufferSize = 2;
    private RewardedAd rewardedAd = null;
    /**
     * Set by the OnUserEarnedRewardListener during a show and cleared by showRewardedVideo before
     * each show, so a reward from an earlier ad is not passed to onVideoOver again.
     */
    private boolean rewardedEarned = false;
    private boolean rewardedShowing = false;
    private int rewardedShowCount = 0;
    private String rewardedAdSource = "";

    private long rewardedRequestTime = 0;
    private long rewardedLoadTime = 0;
    private long rewardedShowTime = 0;

    /**
     * Signed currency changes tied to the rewarded show; on success rewardedEventJson splits each
     * into a gain field and a spend field.
     */
    private int coinChange = 0;
    private int gemChange = 0;
    private int ticketChange = 0;
    private String rewardedGameMode = "null";
    private String rewardedSongName = "null";
    private String rewardedMusicId = "null";
    private AdValue rewardedAdValue = null;

    private boolean rewardedRequested = false;
    private boolean rewardedCanRequest = true;
    private int rewardedRetryCount = 0;

    private LoadAdError rewardedLoadError = null;
    private AdError rewardedError = null;

    /**
     * Reads no flight config, because only getInstance does that; an instance built here keeps the
     * declared defaults.
     */
    public GoogleAdManager(){
    }

    /**
     * Example: "com.google.ads.mediation.vungle.VungleMediationAdapter" gives "vungle", while an
     * unlisted class, or null, gives "Unknown" because containsKey is false.
     */
    public static String getAdNetworkName(String adapterStatusClassName) {
        return adapterNetworkNames.containsKey(adapterStatusClassName)
                ? adapterNetworkNames.get(adapterStatusClassName)
                : "Unknown";
    }

    /**
     * Creates the instance and reads flight config on the first call only; flight values that
     * change later are not picked up, since readFlightConfig never runs again.
     */
    public static GoogleAdManager getInstance(){
        if(instance == null){
            instance = new GoogleAdManager();
            instance.readFlightConfig();
        }
        return instance;
    }

    // Reports the outcome of the mediation SDK initialization to analytics.
    private void logInitResult(boolean initSucceed,String detailedError,int general_err_code, boolean isReinit, boolean allSdkInit, int numOfAdapterReady,
                               String failedAdapterNames, String failedAdapterInitState, String failedAdapterDesc,String adapterLatency) {
        // Created before any put, so on a JSONException the event is still logged with the fields
        // put so far rather than as an empty string.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("mediation", "Google");
            jsonObject.put("success", initSucceed ? "true":"false");
            jsonObject.put("error_message", detailedError);
            jsonObject.put("error_code", general_err_code);
            // Seconds since app start as a fraction, e.g. 3500 ms elapsed gives 3.5.
            jsonObject.put("time_sec", (double)(System.currentTimeMillis() - GameApp.getAppStartTimeMillis()) / 1000);
            jsonObject.put("is_reinit", isReinit ? "true":"false");
            jsonObject.put("all_sdk_init", allSdkInit);
            jsonObject.put("number_of_adapters_ready", numOfAdapterReady);
            jsonObject.put("failed_adapter", failedAdapterNames);
            jsonObject.put("initialization_state", failedAdapterInitState);
            jsonObject.put("description", failedAdapterDesc);
            jsonObject.put("adapter_latency", adapterLatency);
        } catch (JSONException e) {
            KaErrorLog.getSharedInstance().logExceptionStack("Failed to create Json Object for Init ads logging.", "JsonString = " + (jsonObject == null ? "" : jsonObject.toString()), e);
        }
        KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Init", jsonObject != null ? jsonObject.toString() : "");
    }

    /**
     * Reads eight values from FlightHelper, each by group, key and value name; the last argument
     * of each call equals the field's declared initial value.
     */
    private void readFlightConfig(){
        defaultConsent = FlightHelper.getFlightValue("GoogleCMPConfig","DefaultConsent","value",true);
        doNotSell = FlightHelper.getFlightValue("GoogleCMPConfig","DefaultDoNotSell","value",false);
        preloadEnabled = FlightHelper.getFlightValue("AdConfig","EnablePreload","value",true);
        preloadTimeoutMillis = FlightHelper.getFlightValue("AdConfig","PreloadTimeOut","value", 5000);
        interstitialBufferSize = FlightHelper.getFlightValue("AdConfig","PreloadIntNum","value",2);
        rewardedBufferSize = FlightHelper.getFlightValue("AdConfig","PreloadRVNum","value",2);
        interstitialLowEndBufferSize = FlightHelper.getFlightValue("AdConfig","PreloadLowEndIntNum","value",2);
        rewardedLowEndBufferSize = FlightHelper.getFlightValue("AdConfig","PreloadLowEndRVNum","value",2);
    }



    /**
     * Opens the Google Mobile Ads debug menu for the interstitial ad unit; ShowDebuger posts it to
     * the main thread, and only after initialization.
     */
    private void openAdDebugMenu(Activity activity) {
        MobileAds.openDebugMenu(activity, interstitialAdUnitId);
    }

    /**
     * Fires preloadTimeoutMillis after startSdkInit and starts preloading even if initialization
     * has not reported, unless a success has already started it.
     */
    private void onPreloadTimeout() {
        if (preloadStarted.compareAndSet(false, true)) {
            startPreloading();
        }
    }

    /**
     * Privacy settings reach every network before startSdkInit posts MobileAds.initialize, so they
     * are in place when initialization runs.
     */
    public void InitlizeGoogleAdManagerWithCMP(Activity activity){
        applyGdprConsent(activity);
        applyCcpaPrivacy(activity);
        startSdkInit(activity);
    }

    /**
     * Called by InitRetryTask once the backoff ends; it skips the privacy steps and runs the same
     * guarded start again.
     */
    void retryInit(Activity activity) {
        startSdkInit(activity);
    }

    private void startSdkInit(Activity activity) {
        // Armed before the guard below, so every call posts a fresh timeout, including retries and
        // calls made while an initialization is in flight.
        if (preloadEnabled) {
            preloadTimeoutRunnable = this::onPreloadTimeout;
            mainHandler.postDelayed(preloadTimeoutRunnable, preloadTimeoutMillis);
            Log.d("GoogleAdManager", "preloadTimeoutRunnable timeout start");
        }

        // Stops overlapping initialization and any second initialization after success; a failed
        // attempt clears sdkInitializing before it schedules its retry.
        if (sdkInitializing || sdkInitialized) {
            return;
        }
        sdkInitializing = true;
        // Posted rather than run inline, so MobileAds.initialize always runs on the main looper.
        mainHandler.post(() -> initializeMobileAds(activity));
    }

    private void applyGdprConsent(Activity activity) {
        // MetaData is committed for the Unity adapter; Mintegral and Pangle take 1 for consent and
        // 0 for none; Chartboost gets behavioral or non-behavioral use.
        MetaData metaData = new MetaData(activity);
        metaData.set("gdpr.consent", defaultConsent);
        metaData.commit();
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, defaultConsent ? 1 : 0);
        PangleMediationAdapter.setGDPRConsent(defaultConsent ? 1 : 0);
        Chartboost.addDataUseConsent(activity, new com.chartboost.sdk.privacy.model.GDPR(defaultConsent ? GDPR.GDPR_CONSENT.BEHAVIORAL : GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
    }

    private void applyCcpaPrivacy(Activity activity) {
        MetaData metaData = new MetaData(activity);
        // Unity privacy.consent, the Vungle CCPA status and the Pangle flag take the inverse of
        // doNotSell; AppLovin, Mintegral's do-not-track and LevelPlay take doNotSell itself;
        // Chartboost gets opt-out or opt-in of sale.
        metaData.set("privacy.consent", !doNotSell);
        metaData.commit();
        AppLovinPrivacySettings.setDoNotSell(doNotSell);
        LevelPlay.setMetaData("do_not_sell",doNotSell?"true":"false");
        VunglePrivacySettings.setCCPAStatus(!doNotSell);
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(doNotSell);
        PangleMediationAdapter.setPAConsent(doNotSell ? 0 : 1);
        Chartboost.addDataUseConsent(activity, new com.chartboost.sdk.privacy.model.CCPA(doNotSell ? CCPA.CCPA_CONSENT.OPT_OUT_SALE : CCPA.CCPA_CONSENT.OPT_IN_SALE));
        // Fyber gets this fixed string whatever the value of doNotSell.
        InneractiveAdManager.setUSPrivacyString( "USPrivacyString");
    }

    /**
     * The completion lambda passes the status to onMobileAdsInitialized along with the Activity,
     * so a retry can reuse it.
     */
    private void initializeMobileAds(Activity activity) {
        MobileAds.initialize(activity, initStatus -> {
            onMobileAdsInitialized(activity,initStatus);
        });
    }

    /**
     * Sorts each adapter into ready or not, logs the result, and then either marks the SDK ready
     * and starts preloading or schedules a retry. One READY adapter is enough for success;
     * isAllSdkReady only feeds the all_sdk_init field.
     */
    private void onMobileAdsInitialized(Activity activity, InitializationStatus initializationStatus) {
        Log.d("GoogleAdManager", "MobileAds initialized: " + initializationStatus);
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        boolean isAllSdkReady = true;
        boolean isAnyAdapterReady = false;
        // Semicolon-separated lists: a failed adapter's name, state and description sit at the
        // same position in their three lists; adapterLatency pairs each ready network with its
        // milliseconds, e.g. admob at 120 and vungle at 300 give admob.120;vungle.300.
        StringBuilder failedAdapters = new StringBuilder();
        StringBuilder initStatus = new StringBuilder();
        StringBuilder description = new StringBuilder();
        StringBuilder adapterLatency = new StringBuilder();
        int numOfAdapterReady = 0;


        for (String adapterClass : statusMap.keySet()) {
            AdapterStatus status = statusMap.get(adapterClass);
            if (status.getInitializationState() == AdapterStatus.State.READY) {
                // The flag also means "no ready entry yet", so no separator goes before the first
                // item; isAllSdkReady does the same job for the failed lists below.
                if(!isAnyAdapterReady) {
                    adapterLatency.append(getAdNetworkName(adapterClass)).append(".");
                    adapterLatency.append(status.getLatency());
                }else{
                    adapterLatency.append(";").append(getAdNetworkName(adapterClass)).append(".");
                    adapterLatency.append(status.getLatency());
                }
                numOfAdapterReady++;
                isAnyAdapterReady = true;
                Log.d("GoogleAdManager", adapterClass + " initialized successfully in " + status.getLatency() + "ms");
            } else {
                if (isAllSdkReady){
                    failedAdapters.append(getAdNetworkName(adapterClass));
                    initStatus.append(status.getInitializationState());
                    description.append(status.getDescription());
                }else{
                    failedAdapters.append(";").append(getAdNetworkName(adapterClass));
                    initStatus.append(";").append(status.getInitializationState());
                    description.append(";").append(status.getDescription());
                }
                isAllSdkReady = false;
            }
        }

        // Read before the success branch resets initRetryCount, so a success that follows failures
        // still logs is_reinit as true.
        boolean isRetryInit = initRetryCount > 0;
        // An empty adapter map also goes to the failure branch, since no adapter can be ready.
        if(isAnyAdapterReady) {
            initRetryCount = 0;
            sdkInitialized = true;
            sdkInitializing = false;
            logInitResult(true, "", 0, isRetryInit, isAllSdkReady, numOfAdapterReady, failedAdapters.toString(), initStatus.toString(), description.toString(), adapterLatency.toString());
            // Skipped when the timeout has already started preloading, and then the timeout post
            // is left as it is.
            if (preloadEnabled && preloadStarted.compareAndSet(false, true)) {
                Log.d("GoogleAdManager", "preloadTimeoutRunnable removed");
                mainHandler.removeCallbacks(preloadTimeoutRunnable);
                startPreloading();
            }
            // Sent once, because after success startSdkInit returns early and no further attempt
            // reaches this point.
            NativeUtil.onAdsSDKInitialized();
        }else{
            // Example: the first failure waits 2 s, the fifth 32 s, and the sixth and later 64 s.
            initRetryCount++;
            sdkInitializing = false;  // allow next attempt
            // Exponential backoff, capped at 64 seconds.
            long delay = (long) Math.pow(2, Math.min(6, initRetryCount)) * 1000;
            // Handler() uses the looper of the thread running this callback; InitRetryTask later
            // calls retryInit with the same Activity.
            new Handler().postDelayed(new InitRetryTask(this, activity), delay);
            logInitResult(false, "sdk init failed", 1, isRetryInit, isAllSdkReady, numOfAdapterReady, failedAdapters.toString(), initStatus.toString(), description.toString(), adapterLatency.toString());
        }
    }

    /**
     * Requests only the formats the preloader has none of right now; the loads go through the
     * gated one-at-a-time path.
     */
    public void RequestAds(Activity activity){
        if (!hasInterstitial()) {
            RequestInterstitial(activity);
        }
        if(!hasRewardedVideo()) {
            RequestRewardedVideo(activity);
        }
    }

    /**
     * Only writes a debug log; defaultConsent and the network settings stay as they are.
     */
    public void SetDefualtNoConsent(){
        Log.d("CMPDEBUG", "set default no");
    }

    public void ShowDebuger(Activity activity){
        if(sdkInitialized){
            mainHandler.post(() -> GoogleAdManager.this.openAdDebugMenu(activity));
        }
    }

    /**
     * Reports the last preload failure, or "unknown" after a successful preload has cleared it;
     * e.g. code 2 with message "Timeout" gives "No fill, code:2 msg:Timeout".
     */
    public String getIntLoadFailedMessage() {
        String message = "unknown";
        if (interstitialError != null ) {
            message = "No fill, code:" + interstitialError.getCode();
            message += " msg:" + interstitialError.getMessage();
        }
        return message;
    }

    public String getRVLoadFailedMessage() {
        String message = "unknown";
        if (rewardedError != null) {
            message = "No fill, code:" + rewardedError.getCode();
            message += " msg:" + rewardedError.getMessage();
        }
        return message;
    }

    /**
     * Starts one preloader per ad unit, with a buffer size chosen by available memory; the
     * callbacks only write logs and record or clear the last error used by the load-failed
     * messages.
     */
    private void startPreloading() {
        // Interstitial preloading
        PreloadConfiguration interstitialPreloadConfiguration =
                new PreloadConfiguration.Builder(interstitialAdUnitId)
                        .setBufferSize(RamHelper.isMemoryBelowNormal(GameApp.mContext)? interstitialLowEndBufferSize:interstitialBufferSize).build();

        InterstitialAdPreloader.start(interstitialAdUnitId, interstitialPreloadConfiguration,
                new PreloadCallbackV2() {
                    @Override
                    public void onAdFailedToPreload(String adUnitId, AdError adError) {
                        // Keeps the error that getIntLoadFailedMessage reports until a later
                        // preload succeeds.
                        super.onAdFailedToPreload(adUnitId, adError);
                        Log.d("GoogleAdManager", "int onAdFailedToPreload");
                        interstitialError = adError;
                    }

                    @Override
                    public void onAdPreloaded(String s, ResponseInfo responseInfo) {
                        super.onAdPreloaded(s, responseInfo);
                        Log.d("GoogleAdManager", "int onAdPreloaded");
                        interstitialError = null;
                    }

                    // Only logged; nothing here reacts when the buffer runs dry.
                    @Override
                    public void onAdsExhausted(String s) {
                        super.onAdsExhausted(s);
                        Log.d("GoogleAdManager", "int onAdsExhausted");
                    }
                });

        // Rewarded preloading
        PreloadConfiguration rewardedPreloadConfiguration =
                new PreloadConfiguration.Builder(rewardedAdUnitId)
                        .setBufferSize(RamHelper.isMemoryBelowNormal(GameApp.mContext)? rewardedLowEndBufferSize:rewardedBufferSize).build();

        RewardedAdPreloader.start(rewardedAdUnitId, rewardedPreloadConfiguration,
                new PreloadCallbackV2() {
                    @Override
                    public void onAdFailedToPreload(String adUnitId, AdError adError) {
                        super.onAdFailedToPreload(adUnitId, adError);
                        Log.d("GoogleAdManager", "rv onAdFailedToPreload");
                        rewardedError = adError;
                    }

                    @Override
                    public void onAdPreloaded(String s, ResponseInfo responseInfo) {
                        super.onAdPreloaded(s, responseInfo);
                        Log.d("GoogleAdManager", "rv onAdPreloaded");
                        rewardedError = null;
                    }

                    @Override
                    public void onAdsExhausted(String s) {
                        super.onAdsExhausted(s);
                        Log.d("GoogleAdManager", "rv onAdsExhausted");
                    }
                });
    }

    /**
     * Checks only the preloader's buffer; an ad that InterstitialLoadListener has put in
     * interstitialAd is not counted.
     */
    public boolean hasInterstitial(){
        return InterstitialAdPreloader.isAdAvailable(interstitialAdUnitId);
    }

    public boolean hasRewardedVideo(){
        return RewardedAdPreloader.isAdAvailable(rewardedAdUnitId);
    }

    /**
     * True while either format is between its showed callback and its dismissed or failed
     * callback.
     */
    public boolean isPlayingAd(){
        if(interstitialShowing || rewardedShowing){
            return true;
        }
        return false;
    }

    /**
     * Records the request time even when a load is already in flight, so ad_fill_time is measured
     * from the latest request. interstitialCanRequest allows one load at a time until
     * InterstitialLoadListener reopens it.
     */
    public void RequestInterstitial(Activity activity){
        interstitialRequested = true;
        interstitialRequestTime = System.currentTimeMillis();
        if (!interstitialCanRequest) return;
        interstitialCanRequest = false;

        mainHandler.post(() ->loadInterstitial(activity));
    }

    /**
     * Each load gets its own InterstitialLoadListener, which stores the result in this manager and
     * retries on failure.
     */
    private void loadInterstitial(Activity activity) {
        AdManagerInterstitialAd.load(activity,interstitialAdUnitId, new AdManagerAdRequest.Builder().build(), new InterstitialLoadListener(this, activity));
    }

    /**
     * Same gating as RequestInterstitial; RewardedLoadListener reopens rewardedCanRequest when its
     * load ends.
     */
    public void RequestRewardedVideo(Activity activity){
        rewardedRequested = true;
        rewardedRequestTime = System.currentTimeMillis();
        if (!rewardedCanRequest) return;
        rewardedCanRequest = false;

        mainHandler.post(() -> loadRewardedAd(activity));
    }

    private void loadRewardedAd(Activity activity) {
        RewardedAd.load(activity,rewardedAdUnitId,
                new AdManagerAdRequest.Builder().build(),
                new RewardedLoadListener(this, activity));
    }

    /**
     * The three context values are stored before the availability check, so they change even when
     * nothing is shown; adSource changes only when the preloader reports an ad.
     */
    public void showInterstitial(Activity activity, String source, String gameMode, String songName, String musicId){
        this.gameMode = gameMode;
        this.songName = songName;
        this.musicId = musicId;
        if (hasInterstitial()) {
            adSource = source;
            showPreloadedInterstitial(activity);
        } else {
            Log.d("GoogleAdManager", "The interstitial ad is still loading.");
        }
    }

    private void showPreloadedInterstitial(Activity activity){
        // pollAd takes the ad out of the preloader's buffer; if it returns null, for example
        // because the buffer emptied after hasInterstitial, nothing is shown and no callback is
        // attached.
        interstitialAd = InterstitialAdPreloader.pollAd(interstitialAdUnitId);
        if (interstitialAd != null) {
            Log.d("GoogleAdManager", "Interstitial ad response info: " + interstitialAd.getResponseInfo());
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d("GoogleAdManager", "The int ad was clicked.");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            Log.d("GoogleAdManager", "The int ad was dismissed.");
                            // Counted before the event is built so the event's count includes this
                            // ad; interstitialAd is cleared only after interstitialEventJson has
                            // read its response info.
                            interstitialShowCount++;
                            NativeUtil.setAdCooldown();
                            String myJson = NativeUtil.getPhoenixAttributesJsonString();
                            String jsonStr = interstitialEventJson(myJson, "success", "");
                            KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_success","");
                            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial",jsonStr);
                            interstitialAd = null;
                            interstitialShowing = false;

                            // The engine's NativeUtil callback runs on the Cocos2d-x GL thread.
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    NativeUtil.onInterstitialOver();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            Log.d("GoogleAdManager", "The int ad failed to show.");
                            // A failed show does not change the count; the event carries the SDK's
                            // error message as error_string.
                            String myJson = NativeUtil.getPhoenixAttributesJsonString();
                            String jsonStr = interstitialEventJson(myJson, "fail", adError.getMessage());
                            KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_fail","");
                            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial",jsonStr);
                            interstitialAd = null;
                            interstitialShowing = false;

                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    NativeUtil.onInterstitialOver();
                                }
                            });
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d("GoogleAdManager", "The int ad recorded an impression.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d("GoogleAdManager", "The int ad was shown.");
                            // Marks the ad as playing and records the show time that ad_wait_time
                            // uses, before the attempt event is built.
                            interstitialShowing = true;
                            interstitialShowTime = System.currentTimeMillis();
                            String myJson = NativeUtil.getPhoenixAttributesJsonString();
                            String jsonStr = interstitialEventJson(myJson, "attempt", "");
                            KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_Int_attempt","");
                            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Interstitial",jsonStr);
                        }
                    });
            // Captured so the paid event reads the ad that paid, even after interstitialAd has
            // been cleared on dismissal.
            final InterstitialAd shown = interstitialAd;
            interstitialAd.setOnPaidEventListener(adValue -> onInterstitialPaidEvent(activity,adValue,shown));
            interstitialAd.show(activity);
        }
    }

    /**
     * Adds ad and game fields to the attribute JSON from NativeUtil. If that JSON does not parse,
     * json stays null and "" is returned; a later failure, such as a null interstitialAd, is
     * caught and the fields put so far are returned.
     */
    private String interstitialEventJson(String originJsonObject, String state, String errorString) {
        JSONObject json = null;
        try {
            json = new JSONObject(originJsonObject);
            json.put("waterfall_type", "notMultiAd");
            json.put("ad_unit_id", interstitialAdUnitId);
            // The network field holds the raw adapter class name, unlike the short label in the
            // paid events.
            json.put("network", interstitialAd.getResponseInfo().getMediationAdapterClassName());
            json.put("state", state);
            if (interstitialAdValue != null) {
                // Example: 2500 micros gives 2.5 here, while the paid events divide by 1,000,000
                // and report 0.0025.
                json.put("value", (float) ((double)interstitialAdValue.getValueMicros() / 1000f));
            }
            json.put("ad_response_id", interstitialAd.getResponseInfo().getResponseId());
            // error_string appears only for the fail state; the six currency fields appear only on
            // success and are always zero for interstitials.
            if (state == "fail") {
                json.put("error_string", errorString);
            }
            json.put("source", adSource);
            json.put("count", interstitialShowCount);
            if(state == "success"){
                json.put("coin_gain", 0);
                json.put("coin_spend", 0);
                json.put("gem_gain", 0);
                json.put("gem_spend", 0);
                json.put("ticket_gain", 0);
                json.put("ticket_spend", 0);
            }
            json.put("game_mode", gameMode);
            json.put("song_name", songName);
            json.put("music_id", musicId);
            // Example: a request at 10,000 ms, a load at 12,500 and a show at 20,000 give
            // ad_fill_time 2.5 and ad_wait_time 7.5.
            float float_ad_fill_time = (float)(interstitialLoadTime - interstitialRequestTime) / 1000f;
            float float_ad_wait_time = (float)(interstitialShowTime - interstitialLoadTime) / 1000f;
            json.put("ad_fill_time", float_ad_fill_time);
            json.put("ad_wait_time", float_ad_wait_time);

        }
        catch (Exception e)
        {
            Log.e("GoogleAdManager", "Failed to build interstitial event json", e);
        }
        return json != null ? json.toString() : "";
    }

    /**
     * Same layout as interstitialEventJson, built from the rewarded fields, the rewarded ad and
     * its context.
     */
    private String rewardedEventJson(String originJsonObject, String state, String errorString){
        JSONObject json = null;
        try {
            json = new JSONObject(originJsonObject);
            json.put("waterfall_type", "notMultiAd");
            json.put("ad_unit_id", rewardedAdUnitId);
            json.put("network", rewardedAd.getResponseInfo().getMediationAdapterClassName());
            json.put("state", state);
            if (rewardedAdValue != null) {
                json.put("value", (float) ((double)rewardedAdValue.getValueMicros() / 1000f));
            }
            json.put("ad_response_id", rewardedAd.getResponseInfo().getResponseId());
            if (state == "fail") {
                json.put("error_string", errorString);
            }
            json.put("source", rewardedAdSource);
            json.put("count", rewardedShowCount);
            // Splits each signed change into gain and spend: coinChange 50 gives coin_gain 50 and
            // coin_spend 0, and -30 gives 0 and 30.
            if (state == "success") {
                json.put("coin_gain", coinChange >= 0 ? coinChange : 0);
                json.put("coin_spend", coinChange >= 0 ? 0 : -coinChange);
                json.put("gem_gain", gemChange >= 0 ? gemChange : 0);
                json.put("gem_spend", gemChange >= 0 ? 0 : -gemChange);
                json.put("ticket_gain", ticketChange >= 0 ? ticketChange : 0);
                json.put("ticket_spend", ticketChange >= 0 ? 0 : -ticketChange);
            }
            json.put("game_mode", rewardedGameMode);
            json.put("song_name", rewardedSongName);
            json.put("music_id", rewardedMusicId);
            float float_ad_fill_time = (float)(rewardedLoadTime - rewardedRequestTime) / 1000f;
            float float_ad_wait_time = (float)(rewardedShowTime - rewardedLoadTime) / 1000f;
            json.put("ad_fill_time", float_ad_fill_time);
            json.put("ad_wait_time", float_ad_wait_time);

        }
        catch (Exception e)
        {
            Log.e("GoogleAdManager", "Failed to build rewarded event json", e);
        }
        return json != null ? json.toString() : "";
    }

    /**
     * Context and currency changes are stored only when an ad is available, so a call with no ad
     * leaves the previous show's values in place.
     */
    public void showRewardedVideo(Activity activity, String adsource, int coin, int gem, int ticket, String gameMode, String songName, String musicId) {
        if(hasRewardedVideo()){
            rewardedAdSource = adsource;
            rewardedGameMode = gameMode;
            rewardedSongName = songName;
            rewardedMusicId = musicId;
            coinChange = coin;
            gemChange = gem;
            ticketChange = ticket;
            rewardedEarned = false;

            showPreloadedRewarded(activity);
        }else{
            Log.d("GoogleAdManager", "The rv ad is still loading.");
        }
    }

    private void showPreloadedRewarded(Activity activity){
        // As for interstitials, pollAd removes the ad from the buffer, and a null result shows
        // nothing.
        rewardedAd = RewardedAdPreloader.pollAd(rewardedAdUnitId);
        if (rewardedAd != null) {
            Log.d("GoogleAdManager", "rv ad response info: " + rewardedAd.getResponseInfo());
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d("GoogleAdManager", "Rv Ad was clicked.");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            Log.d("GoogleAdManager", "Rv Ad was dismissed.");
                            // The count rises before the event, and rewardedAd is cleared only
                            // after rewardedEventJson has read its response info.
                            rewardedShowCount++;
                            NativeUtil.setAdCooldown();
                            String myJson = NativeUtil.getPhoenixAttributesJsonString();
                            String jsonStr = rewardedEventJson(myJson, "success", "");
                            KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_success","");
                            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video",jsonStr);
                            rewardedShowing = false;
                            rewardedAd = null;

                            // rewardedEarned is read when this runs on the GL thread and tells the
                            // engine whether the user earned the reward.
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    NativeUtil.onVideoOver(rewardedEarned);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            Log.d("GoogleAdManager", "Rv Ad failed to show.");
                            String myJson = NativeUtil.getPhoenixAttributesJsonString();
                            String jsonStr = rewardedEventJson(myJson, "fail", adError.getMessage());
                            KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_fail","");
                            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video",jsonStr);
                            // A failed show still reports rewardedEarned, which showRewardedVideo
                            // cleared, so the engine receives false unless the listener fired.
                            rewardedShowing = false;
                            rewardedAd = null;

                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    NativeUtil.onVideoOver(rewardedEarned);
                                }
                            });
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d("GoogleAdManager", "Rv Ad recorded an impression.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d("GoogleAdManager", "Rv Ad showed fullscreen content.");
                            rewardedShowing = true;
                            rewardedShowTime = System.currentTimeMillis();
                            String myJson = NativeUtil.getPhoenixAttributesJsonString();
                            String jsonStr = rewardedEventJson(myJson, "attempt", "");
                            KaAnalyticsManager.sharedInstance().LogFirebaseEvent("LTV_Ad_RV_attempt","");
                            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_Ad_Video",jsonStr);
                        }
                    });
            // Captured so the paid event reads the ad that paid, even after rewardedAd has been
            // cleared.
            final RewardedAd shown = rewardedAd;
            rewardedAd.setOnPaidEventListener(adValue -> onRewardedPaidEvent(activity,adValue,shown));

            // The reward listener sets rewardedEarned, which the dismiss and failure callbacks
            // then pass to onVideoOver.
            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d("GoogleAdManager", "User earned the reward.");
                    rewardedEarned = true;
                }
            });
        }
    }

    /**
     * Stores the value for later event JSON, then reports the impression revenue to Tenjin and to
     * analytics as LTV_AD_PAID. Revenue turns micros into currency units, e.g. 2500 micros gives
     * 0.0025; a JSONException is rethrown unchecked.
     */
    private void onInterstitialPaidEvent(Activity activity, AdValue adValue, InterstitialAd interstitialAd) {
        interstitialAdValue = adValue;

        TenjinSDK tenjin = TenjinSDK.getInstance(activity, "YOUR_TENJIN_API_KEY");

        double dValue = (double)adValue.getValueMicros() / 1000000;
        JSONObject json = new JSONObject ();
        try {
            json.put("creative_id", interstitialAd.getResponseInfo().getResponseId());
            json.put("placement", interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName());
            json.put("ad_revenue_currency", adValue.getCurrencyCode());
            json.put("format", "interstitial");
            json.put("revenue_precision",adValue.getPrecisionType());
            json.put("ad_unit_id",  interstitialAd.getAdUnitId());
            json.put("revenue", dValue);
            json.put("network_name", getAdNetworkName(interstitialAd.getResponseInfo().getMediationAdapterClassName()));
            json.put("network_placement", "");
            json.put("country","");
            Log.d("tenjinLog", "json: " + json);
            tenjin.eventAdImpressionAppLovin(json);

            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_AD_PAID",json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewarded twin of onInterstitialPaidEvent, with format set to rewarded and the value stored
     * in rewardedAdValue.
     */
    private void onRewardedPaidEvent(Activity activity, AdValue adValue, RewardedAd rewardedAd) {
        rewardedAdValue = adValue;

        TenjinSDK tenjin = TenjinSDK.getInstance(activity, "YOUR_TENJIN_API_KEY");

        double dValue = (double)adValue.getValueMicros() / 1000000;
        JSONObject json = new JSONObject ();
        try {
            json.put("creative_id", rewardedAd.getResponseInfo().getResponseId());
            json.put("placement", rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName());
            json.put("ad_revenue_currency", adValue.getCurrencyCode());
            json.put("format", "rewarded");
            json.put("revenue_precision",adValue.getPrecisionType());
            json.put("ad_unit_id",  rewardedAd.getAdUnitId());
            json.put("revenue", dValue);
            json.put("network_name", getAdNetworkName(rewardedAd.getResponseInfo().getMediationAdapterClassName()));
            json.put("network_placement", "");
            json.put("country","");
            Log.d("tenjinLog", "json: " + json);
            tenjin.eventAdImpressionAppLovin(json);

            KaAnalyticsManager.sharedInstance().LogPhoenixEvent("LTV_AD_PAID",json.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Accessors used by the load listeners and content callbacks of this package.

    static InterstitialAd getInterstitialAd(GoogleAdManager manager) {
        return manager.interstitialAd;
    }

    static RewardedAd getRewardedAd(GoogleAdManager manager) {
        return manager.rewardedAd;
    }

    static int getInterstitialShowCount(GoogleAdManager manager) {
        return manager.interstitialShowCount;
    }

    static int getRewardedShowCount(GoogleAdManager manager) {
        return manager.rewardedShowCount;
    }

    static int getInterstitialRetryCount(GoogleAdManager manager) {
        return manager.interstitialRetryCount;
    }

    static int getRewardedRetryCount(GoogleAdManager manager) {
        return manager.rewardedRetryCount;
    }

    static boolean isRewardedEarned(GoogleAdManager manager) {
        return manager.rewardedEarned;
    }

    static void setInterstitialAd(GoogleAdManager manager, InterstitialAd ad) {
        manager.interstitialAd = ad;
    }

    static void setRewardedAd(GoogleAdManager manager, RewardedAd ad) {
        manager.rewardedAd = ad;
    }

    static void setInterstitialLoadTime(GoogleAdManager manager, long time) {
        manager.interstitialLoadTime = time;
    }

    static void setInterstitialShowTime(GoogleAdManager manager, long time) {
        manager.interstitialShowTime = time;
    }

    static void setInterstitialShowCount(GoogleAdManager manager, int count) {
        manager.interstitialShowCount = count;
    }

    /**
     * Reopening the gate lets the next RequestInterstitial start a load; InterstitialLoadListener
     * calls this on both success and failure.
     */
    static void setInterstitialCanRequest(GoogleAdManager manager, boolean canRequest) {
        manager.interstitialCanRequest = canRequest;
    }

    static void setInterstitialLoadError(GoogleAdManager manager, LoadAdError error) {
        manager.interstitialLoadError = error;
    }

    static void setRewardedLoadTime(GoogleAdManager manager, long time) {
        manager.rewardedLoadTime = time;
    }

    static void setRewardedShowTime(GoogleAdManager manager, long time) {
        manager.rewardedShowTime = time;
    }

    static void setRewardedShowCount(GoogleAdManager manager, int count) {
        manager.rewardedShowCount = count;
    }

    static void setRewardedCanRequest(GoogleAdManager manager, boolean canRequest) {
        manager.rewardedCanRequest = canRequest;
    }

    static void setRewardedLoadError(GoogleAdManager manager, LoadAdError error) {
        manager.rewardedLoadError = error;
    }

    static void setInterstitialAdValue(GoogleAdManager manager, AdValue value) {
        manager.interstitialAdValue = value;
    }

    static void setRewardedAdValue(GoogleAdManager manager, AdValue value) {
        manager.rewardedAdValue = value;
    }

    static void setInterstitialShowing(GoogleAdManager manager, boolean showing) {
        manager.interstitialShowing = showing;
    }

    static void setInterstitialRequested(GoogleAdManager manager, boolean requested) {
        manager.interstitialRequested = requested;
    }

    static void setInterstitialRetryCount(GoogleAdManager manager, int count) {
        manager.interstitialRetryCount = count;
    }

    static void setRewardedShowing(GoogleAdManager manager, boolean showing) {
        manager.rewardedShowing = showing;
    }

    static void setRewardedRequested(GoogleAdManager manager, boolean requested) {
        manager.rewardedRequested = requested;
    }

    static void setRewardedRetryCount(GoogleAdManager manager, int count) {
        manager.rewardedRetryCount = count;
    }

    /**
     * Static bridges that let the callback classes build events from this manager's private state.
     */
    static String interstitialEventJson(GoogleAdManager manager, String originJsonObject, String state, String errorString) {
        return manager.interstitialEventJson(originJsonObject, state, errorString);
    }

    static String rewardedEventJson(GoogleAdManager manager, String originJsonObject, String state, String errorString) {
        return manager.rewardedEventJson(originJsonObject, state, errorString);
    }
}
