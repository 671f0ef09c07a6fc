/*
 * Shows full-screen interstitial and rewarded ads through the Google Mobile Ads SDK's preloaders,
 * using one lazily created shared instance. InitializeGoogleAdManager stores the activity, updates
 * consent and runs SDK initialization on a background daemon thread. The result is posted back to
 * the main thread: success marks the state machine initialized and starts any preloads already
 * requested, while failure schedules a retry. RequestInterstitial and RequestRewardedVideo set
 * flags that tryPreloadAds acts on once initialization has finished. The show methods poll a
 * preloaded ad, attach a callback object that shares a paid-value holder, and show the ad on the
 * main thread. Analytics events are built as "key=value" string arrays and handed to KaAdsUtil.
 */
package com.alvolor.shared.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.error.KaError;

import dev.norvanex.lib.NorvanexEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class GoogleAdManager {

    /**
     * Static, so every instance shares it. It is replaced on each InitializeGoogleAdManager call
     * and read again at each use, so a finished or collected activity makes shows, preloads and
     * the debug menu return early.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * A single daemon thread keeps MobileAds.initialize off the main thread and does not keep the
     * process alive. It is shut down after the first successful init; the state then stays
     * SHUTDOWN, so tryStartInitializing never succeeds again and nothing more is submitted to it.
     */
    private static final ExecutorService initExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GoogleMobileAdsInit");
        thread.setDaemon(true);
        return thread;
    });

    private boolean adsEnabled = true;
    private boolean interstitialPending = false;
    /**
     * When false, hasInterstitial and hasRewardedVideo always return false and tryPreloadAds
     * starts no preloader.
     */
    private boolean preloadEnabled = false;
    private int preloadTimeoutMs = 5000;
    /**
     * Set by the Request methods and never cleared in this class; tryPreloadAds starts a format's
     * preloader only after its flag is set.
     */
    private final AtomicBoolean interstitialRequested = new AtomicBoolean(false);
    private final AtomicBoolean rewardedRequested = new AtomicBoolean(false);
    /**
     * Claimed by compareAndSet before a preloader start and released only if the start returns
     * false, so after one successful start later tryPreloadAds calls do not start that format
     * again.
     */
    private final AtomicBoolean interstitialPreloading = new AtomicBoolean(false);
    private final AtomicBoolean rewardedPreloading = new AtomicBoolean(false);
    /**
     * Showing ads, handling SDK callbacks and retrying init are all posted here, so most state
     * changes happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive failed init callbacks; it drives the retry delay and the is_reinit field,
     * and returns to 0 on success.
     */
    private int initRetryCount = 0;
    private final InitStateMachine initState = new InitStateMachine();
    /**
     * Incremented for each started init attempt; onSdkInitialized drops callbacks whose captured
     * id is no longer current.
     */
    private final AtomicInteger initAttemptId = new AtomicInteger(0);

    /**
     * Defaults of 2 are replaced by loadConfig; the low-end count is used when
     * KaAdsUtil.isMemoryBelowNormal reports true.
     */
    private int preloadNumInt = 2;
    private int preloadNumLowEndInt = 2;

    /**
     * Logged as load_source: PRELOAD only when the last show polled an ad from a preloader,
     * otherwise NONE.
     */
    private enum AdLoadSource {
        NONE,
        PRELOAD
    }
    /**
     * Runs once, from InstanceHolder's static initializer, so the shared instance always has its
     * configuration loaded.
     */
    private static GoogleAdManager createInstance() {
        GoogleAdManager manager = new GoogleAdManager();
        manager.loadConfig();
        return manager;
    }

    /**
     * JVM class initialization runs createInstance exactly once, on the first getInstance call,
     * with no explicit locking.
     */
    private static final class InstanceHolder {
        private static final GoogleAdManager sInstance = createInstance();

        private InstanceHolder() {
        }
    }

    public static GoogleAdManager getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * An instance built directly skips loadConfig and keeps the defaults (preload off, counts of
     * 2), but it still shares the static activityRef and initExecutor.
     */
    public GoogleAdManager() {
    }

    private void loadConfig() {
        preloadEnabled = KaAdsConfig.isEnablePreload();
        // The configured timeout is in seconds; it is stored here in milliseconds.
        preloadTimeoutMs = (int) (KaAdsConfig.getPreloadTimeout() * 1000);
        preloadNumInt = KaAdsConfig.getPreloadNumInt();
        // The rewarded count fields are declared further down, but all field initializers run
        // before createInstance calls this method, so the configured values are not overwritten by
        // the defaults.
        preloadNumRewarded = KaAdsConfig.getPreloadNumRV();
        preloadNumLowEndInt = KaAdsConfig.getPreloadNumLowEndInt();
        preloadNumLowEndRewarded = KaAdsConfig.getPreloadNumLowEndRV();
    }

    // -----------------------------------------------------------------------
    // Interstitial ads
    // -----------------------------------------------------------------------

    private final String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    // Whether an interstitial ad is currently on screen.
    private final AtomicBoolean interstitialShowing = new AtomicBoolean(false);

    // Number of interstitial ads dismissed so far.
    private int interstitialCount = 0;

    // Analytics context of the current interstitial.
    private String adSource = "";
    /**
     * The string "null" is the default; showInterstitial overwrites these three on every call,
     * even when no ad is available, and logInterstitialEvent reads them.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";

    /**
     * Set by a failed preload and cleared by a successful one; getIntLoadFailedMessage reads it.
     */
    private LoadAdError interstitialLoadError = null;

    /**
     * Mediation group of the most recently preloaded ad; emptied when the preloader reports that
     * it has run out of ads.
     */
    private String interstitialMediationGroup = "";

    private AdLoadSource interstitialLoadSource = AdLoadSource.NONE;

    /**
     * Returns "" for a null response, null extras, a missing key or any exception, so callers can
     * log the result without checking it. Each call reads the extras again.
     */
    private String getMediationGroupName(ResponseInfo responseInfo) {
        try {
            if (responseInfo == null || responseInfo.getResponseExtras() == null) {
                return "";
            }
            return responseInfo.getResponseExtras().getString("mediation_group_name", "");
        } catch (Exception e) {
            Log.d("GoogleAdManager", "getMediationGroupName error: " + e);
            return "";
        }
    }


    private boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    private String getInterstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    /**
     * True only when preloading is enabled and the SDK preloader reports an ad ready for this
     * unit.
     */
    public boolean hasInterstitial() {
        return isPreloadEnabled() && InterstitialAdPreloader.isAdAvailable(getInterstitialAdUnitId());
    }

    // Checks both interstitial and rewarded show state.
    public boolean isPlayingAd() {
        // The interstitial flag is set on the main thread just before show and cleared by the
        // dismiss or fail callback. If the activity is invalid when the show runs, the flag is
        // never set.
        return interstitialShowing.get() || rewardedShowing.get();
    }

    /**
     * If init has not finished, tryPreloadAds returns early; onSdkInitialized calls it again on
     * success, so a request made before init still takes effect.
     */
    public void RequestInterstitial() {
        interstitialRequested.set(true);
        tryPreloadAds();
    }

    /**
     * The context fields are stored before the availability check, but adSource only when an ad is
     * available. A call with no ad therefore leaves the previous adSource in place for the next
     * event.
     */
    public void showInterstitial(String adSource, String gameMode, String songName, String musicId) {
        this.gameMode = gameMode;
        this.songName = songName;
        this.musicId = musicId;

        if (hasInterstitial()) {
            this.adSource = adSource;
            showPreloadedInterstitial();
        } else {
            Log.d("GoogleAdManager", "The interstitial ad is still loading.");

            // With no ad, the native side still receives nativeOnAdHidden(true), the same call
            // that the dismiss and fail paths make.
            NorvanexEngine.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    KaAdsUtil.nativeOnAdHidden(true);
                }
            });
        }
    }

    /**
     * Load source is reset first so an earlier PRELOAD is not logged for this show. pollAd can
     * still return null; that case falls through to the same native notification as having no ad.
     */
    private void showPreloadedInterstitial() {
        interstitialLoadSource = AdLoadSource.NONE;
        InterstitialAd interstitialAd;
        if (isPreloadEnabled()) {
            interstitialAd = InterstitialAdPreloader.pollAd(getInterstitialAdUnitId());
            if (interstitialAd != null) {
                interstitialLoadSource = AdLoadSource.PRELOAD;
            }
        } else {
            interstitialAd = null;
        }

        // A new holder is created for each show, so onAdPaid for this ad writes here and no value
        // from an earlier ad is attached. The callback and the "attempt" log share the holder.
        AtomicReference<AdValue> paidValue = new AtomicReference<>(null);
        if (interstitialAd != null) {
            // The callback is attached before the show is posted, so it is in place before any
            // display event can fire.
            interstitialAd.setAdEventCallback(
                    new InterstitialAdCallback(this, interstitialAd, getInterstitialAdUnitId(), paidValue));
            // The show is posted to the main thread and the activity is fetched again at run time,
            // because it may have been replaced or finished since the poll. If it is invalid, the
            // polled ad is not shown and InterstitialShowRunnable sends nativeOnAdHidden(true).
            mainHandler.post(() -> {
                Activity activity = activityRef.get();
                if (isActivityValid(activity)) {
                    // Set before logging and showing, so isPlayingAd reports true while the SDK
                    // shows the ad.
                    interstitialShowing.set(true);
                    logInterstitialEvent("attempt", "", interstitialAd, getInterstitialAdUnitId(), paidValue.get());
                    interstitialAd.show(activity);
                    return;
                }
                NorvanexEngine.runOnGLThread(new InterstitialShowRunnable(this));
            });
            return;
        }

        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KaAdsUtil.nativeOnAdHidden(true);
            }
        });
    }

    /**
     * The activity reference is replaced even when it is invalid, and the consent updates run on
     * every call, retries included. An invalid activity logs through KaError and returns without
     * changing the init state or scheduling anything.
     */
    public void InitializeGoogleAdManager(WeakReference<Activity> weakActivity) {
        activityRef = weakActivity;
        Activity activity = activityRef.get();
        KaConsentManager.updateCCPAConsent();
        KaConsentManager.updateCOPPAConsent();
        KaConsentManager.updateLGPDConsent();

        if (!isActivityValid(activity)) {
            KaError.log("Admob initialization failed", "Activity weak reference is null");
            return;
        }

        // Only a NOT_INITIALIZED state moves on, so calls made while an attempt is running or
        // after success do nothing.
        if (initState.tryStartInitializing()) {
            final int attemptId = initAttemptId.incrementAndGet();
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                    .build();

            InitializationConfig config = new InitializationConfig.Builder("YOUR_ADMOB_APP_ID")
                    .setRequestConfiguration(requestConfiguration)
                    .build();

            // The completion callback is reposted to mainHandler, so onSdkInitialized and the
            // state it touches run on the main thread whatever thread the SDK calls back on.
            initExecutor.execute(() -> MobileAds.initialize(
                    activity,
                    config,
                    status -> mainHandler.post(() -> onSdkInitialized(status, attemptId))
            ));
        }
    }

    private void onSdkInitialized(InitializationStatus status, int attemptId) {
        // Ignore callbacks from stale initialization attempts.
        if (attemptId != initAttemptId.get()) {
            return;
        }
        // The compareAndSet from INITIALIZING allows only one callback per attempt to be handled;
        // a repeated callback with the same id is ignored.
        if (!initState.tryMarkCallbackHandled()) {
            return;
        }

        Log.d("GoogleAdManager", "MobileAds initialized: " + status);
        // Success means at least one adapter reached COMPLETE, not all of them; an empty adapter
        // map counts as failure and leads to a retry.
        InitResult result = InitResult.fromAdapterStatusMap(status.getAdapterStatusMap());
        boolean isReinit = initRetryCount > 0;
        if (result.anySucceeded) {
            initRetryCount = 0;
            // This must come before tryPreloadAds, which returns early unless isInitialized; in
            // the other order the requested preloads would not start.
            initState.markInitialized();
            tryPreloadAds();
            logInitEvent(true, "", 0, isReinit, result.noFailures, result.readyCount, result.failedAdapters, result.failedStates, result.failedDescriptions, result.readyAdapterLatencies);

            KaAdsUtil.nativeOnInitialized();
            // This moves INITIALIZED to SHUTDOWN; isInitialized treats SHUTDOWN as initialized, so
            // preloads and the debug menu keep working.
            if (initState.tryShutdown()) {
                initExecutor.shutdown();
                Log.d("GoogleAdManager", "init_executor shutdown");
            }
        } else {
            // resetState returns the machine to NOT_INITIALIZED so that the scheduled retry can
            // pass tryStartInitializing.
            initRetryCount++;
            initState.resetState();
            // Retry with exponential backoff, capped at 64 seconds.
            long delayMs = (long) Math.pow(2, Math.min(6, initRetryCount)) * 1000;
            // The retry reuses the current activityRef. After failures 1, 2 and 3 the delays are 2
            // s, 4 s and 8 s; from the sixth failure on, 2^6 gives 64 s.
            mainHandler.postDelayed(() -> InitializeGoogleAdManager(activityRef), delayMs);
            logInitEvent(false, "sdk init failed", 1, isReinit, result.noFailures, result.readyCount, result.failedAdapters, result.failedStates, result.failedDescriptions, result.readyAdapterLatencies);
        }
    }

    /**
     * The usual path is NOT_INITIALIZED, INITIALIZING, INITIALIZED_CALLBACK_HANDLED, INITIALIZED,
     * SHUTDOWN, with a failed callback going back to NOT_INITIALIZED. The try methods move state
     * only by compareAndSet; markInitialized and resetState set it unconditionally.
     */
    private static final class InitStateMachine {
        private enum InitState {
            NOT_INITIALIZED,
            INITIALIZING,
            INITIALIZED_CALLBACK_HANDLED,
            INITIALIZED,
            SHUTDOWN
        }
        private final AtomicReference<InitState> state = new AtomicReference<>(InitState.NOT_INITIALIZED);

        /**
         * INITIALIZED_CALLBACK_HANDLED does not count, so preloads and the debug menu wait until
         * markInitialized runs.
         */
        boolean isInitialized() {
            InitState current = state.get();
            return current == InitState.INITIALIZED || current == InitState.SHUTDOWN;
        }

        void markInitialized() {
            state.set(InitState.INITIALIZED);
        }

        void resetState() {
            state.set(InitState.NOT_INITIALIZED);
        }

        boolean tryMarkCallbackHandled() {
            return state.compareAndSet(InitState.INITIALIZING, InitState.INITIALIZED_CALLBACK_HANDLED);
        }

        boolean tryShutdown() {
            return state.compareAndSet(InitState.INITIALIZED, InitState.SHUTDOWN);
        }

        boolean tryStartInitializing() {
            return state.compareAndSet(InitState.NOT_INITIALIZED, InitState.INITIALIZING);
        }
    }

    /**
     * Only null and isFinishing are checked.
     */
    private boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Called from both Request methods and after a successful init. It returns early until init is
     * done and the activity is valid.
     */
    private void tryPreloadAds() {
        if (!initState.isInitialized()) {
            return;
        }

        Activity currentActivity = activityRef.get();
        if (!isActivityValid(currentActivity)) {
            return;
        }

        if (interstitialRequested.get() && isPreloadEnabled()) {
            // The compareAndSet claims the start. A false return from the preloader releases the
            // flag, so a later call can try again.
            if (interstitialPreloading.compareAndSet(false, true)) {
                if (!startInterstitialPreload()) {
                    interstitialPreloading.set(false);
                }
            }
        }

        if (rewardedRequested.get() && isRewardedPreloadEnabled()) {
            if (rewardedPreloading.compareAndSet(false, true)) {
                if (!startRewardedPreload()) {
                    rewardedPreloading.set(false);
                }
            }
        }
    }

    /**
     * Picks the low-end count when memory is below normal; for example, a config of 3 normal and 1
     * low-end asks for 1 ad on a low-memory device. With an invalid activity the normal count is
     * used. The method returns the preloader's start result.
     */
    private boolean startInterstitialPreload() {
        int desiredCount = preloadNumInt;
        Activity activity = activityRef.get();
        if (isActivityValid(activity) && KaAdsUtil.isMemoryBelowNormal(activity)) {
            desiredCount = preloadNumLowEndInt;
        }

        AdRequest adRequest = new AdRequest.Builder(getInterstitialAdUnitId()).build();
        PreloadConfiguration config = new PreloadConfiguration(adRequest, desiredCount);

        // These callbacks write the load-error and mediation-group fields directly, without
        // posting to mainHandler; the public getters read those fields.
        return InterstitialAdPreloader.start(getInterstitialAdUnitId(), config, new PreloadCallback() {
            @Override
            public void onAdPreloaded(String adUnitId, ResponseInfo responseInfo) {
                Log.d("GoogleAdManager", "int onAdPreloaded");
                // A successful preload clears the earlier error, so getIntLoadFailedMessage
                // returns "unknown" again.
                interstitialLoadError = null;
                interstitialMediationGroup = getMediationGroupName(responseInfo);
            }

            @Override
            public void onAdFailedToPreload(String adUnitId, LoadAdError loadAdError) {
                Log.d("GoogleAdManager", "int onAdFailedToPreload");
                interstitialLoadError = loadAdError;
            }

            @Override
            public void onAdsExhausted(String adUnitId) {
                Log.d("GoogleAdManager", "int onAdsExhausted");
                // Exhaustion clears only the group name; the last load error, if any, stays.
                interstitialMediationGroup = "";
            }
        });
    }

    // -----------------------------------------------------------------------
    // Rewarded ads
    // -----------------------------------------------------------------------

    private final String rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    private int preloadNumRewarded = 2;
    private int preloadNumLowEndRewarded = 2;

    // Whether the user earned the reward during the current rewarded ad.
    private final AtomicBoolean rewardEarned = new AtomicBoolean(false);

    // Whether a rewarded ad is currently on screen.
    private final AtomicBoolean rewardedShowing = new AtomicBoolean(false);

    // Number of rewarded ads dismissed so far.
    private int rewardedCount = 0;

    // Analytics context of the current rewarded ad.
    private String rewardedSource = "";
    /**
     * Reward amounts may be negative; on success logRewardedEvent splits each one into a gain or a
     * spend value.
     */
    private int coinReward = 0;
    private int gemReward = 0;
    private int ticketReward = 0;
    /**
     * These are kept apart from the interstitial context so the two formats do not overwrite each
     * other's analytics fields.
     */
    private String rewardedGameMode = "null";
    private String rewardedSongName = "null";
    private String rewardedMusicId = "null";
    private LoadAdError rewardedLoadError = null;

    private String rewardedMediationGroup = "";

    private AdLoadSource rewardedLoadSource = AdLoadSource.NONE;

    /**
     * Rewarded ads use the same single preloadEnabled switch as interstitials.
     */
    private boolean isRewardedPreloadEnabled() {
        return isPreloadEnabled();
    }

    private String getRewardedAdUnitId() {
        return rewardedAdUnitId;
    }

    public boolean hasRewardedVideo() {
        return isRewardedPreloadEnabled() && RewardedAdPreloader.isAdAvailable(getRewardedAdUnitId());
    }

    public void RequestRewardedVideo() {
        rewardedRequested.set(true);
        tryPreloadAds();
    }

    /**
     * Unlike showInterstitial, the context and rewards are stored only when an ad is available.
     * With no ad, resetRewardedState sends nativeOnAdHidden(false).
     */
    public void showRewardedVideo(String source,
                                  int coin,
                                  int gem,
                                  int ticket,
                                  String gameMode,
                                  String songName,
                                  String musicId) {
        if (hasRewardedVideo()) {
            rewardedSource = source;
            this.rewardedGameMode = gameMode;
            this.rewardedSongName = songName;
            this.rewardedMusicId = musicId;

            coinReward = coin;
            gemReward = gem;
            ticketReward = ticket;

            // Cleared before the show, so the flag later passed to the native side reflects only
            // this ad.
            rewardEarned.set(false);

            showPreloadedRewarded();
        } else {
            Log.d("GoogleAdManager", "The rv ad is still loading.");
            resetRewardedState();
        }
    }

    /**
     * Works like showPreloadedInterstitial, but every path without a shown ad goes through
     * resetRewardedState. That clears both flags and reports false instead of true.
     */
    private void showPreloadedRewarded() {
        rewardedLoadSource = AdLoadSource.NONE;
        RewardedAd rewardedAd;
        if (isRewardedPreloadEnabled()) {
            rewardedAd = RewardedAdPreloader.pollAd(getRewardedAdUnitId());
            if (rewardedAd != null) {
                rewardedLoadSource = AdLoadSource.PRELOAD;
            }
        } else {
            rewardedAd = null;
        }

        AtomicReference<AdValue> paidValue = new AtomicReference<>(null);
        if (rewardedAd != null) {
            Log.d("GoogleAdManager", "rv ad response info: " + rewardedAd.getResponseInfo());
            rewardedAd.setAdEventCallback(
                    new RewardedAdCallback(this, rewardedAd, getRewardedAdUnitId(), paidValue));
            mainHandler.post(() -> {
                Activity activity = activityRef.get();
                if (isActivityValid(activity)) {
                    rewardedShowing.set(true);
                    logRewardedEvent("attempt", "", rewardedAd, getRewardedAdUnitId(), paidValue.get());
                    // UserRewardListener sets rewardEarned, which the dismissed and failed
                    // runnables later pass to nativeOnAdHidden.
                    rewardedAd.show(activity, new UserRewardListener(this));
                    return;
                }
                resetRewardedState();
            });
            return;
        }
        resetRewardedState();
    }

    /**
     * Same count selection and preloader start as startInterstitialPreload, using the rewarded
     * counts and unit.
     */
    private boolean startRewardedPreload() {
        int desiredCount = preloadNumRewarded;
        Activity activity = activityRef.get();
        if (isActivityValid(activity) && KaAdsUtil.isMemoryBelowNormal(activity)) {
            desiredCount = preloadNumLowEndRewarded;
        }

        AdRequest adRequest = new AdRequest.Builder(getRewardedAdUnitId()).build();
        PreloadConfiguration config = new PreloadConfiguration(adRequest, desiredCount);

        return RewardedAdPreloader.start(getRewardedAdUnitId(), config, new PreloadCallback() {
            @Override
            public void onAdPreloaded(String adUnitId, ResponseInfo responseInfo) {
                Log.d("GoogleAdManager", "rv onAdPreloaded");
                rewardedLoadError = null;
                rewardedMediationGroup = getMediationGroupName(responseInfo);
            }

            @Override
            public void onAdFailedToPreload(String adUnitId, LoadAdError loadAdError) {
                Log.d("GoogleAdManager", "rv onAdFailedToPreload");
                rewardedLoadError = loadAdError;
            }

            @Override
            public void onAdsExhausted(String adUnitId) {
                Log.d("GoogleAdManager", "rv onAdsExhausted");
                rewardedMediationGroup = "";
            }
        });
    }

    // -----------------------------------------------------------------------
    // Load state and analytics accessors
    // -----------------------------------------------------------------------

    public String getIntLoadFailedMessage() {
        // For example, a stored error with code 3 and message "No fill." gives "No fill, code:3
        // msg:No fill."; with no error recorded, or after it has been cleared, the result is
        // "unknown".
        if (interstitialLoadError != null) {
            return "No fill, code:" + interstitialLoadError.getCode()
                    + " msg:" + interstitialLoadError.getMessage();
        }

        return "unknown";
    }

    public String getInterstitialMediationGroupName() {
        return interstitialMediationGroup;
    }

    public String getRVLoadFailedMessage() {
        if (rewardedLoadError != null) {
            return "No fill, code:" + rewardedLoadError.getCode()
                    + " msg:" + rewardedLoadError.getMessage();
        }

        return "unknown";
    }

    public String getRewardedVideoMediationGroupName() {
        return rewardedMediationGroup;
    }

    // Maps an adapter class name to the network name used in analytics.
    public static String getAdNetworkName(String adapterClassName) {
        // The checks run in order and the first match wins, so a name containing both "unity" and
        // "mobileads" yields "unityads". Null or empty input gives "Unknown". An unmatched name is
        // lowercased and appended, so "com.example.FooAdapter" gives
        // "Unknowncom.example.fooadapter".
        if (adapterClassName == null || adapterClassName.isEmpty()) {
            return "Unknown";
        }
        String lowerCase = adapterClassName.toLowerCase();
        if (lowerCase.contains("admob")) {
            return "admob";
        } else if (lowerCase.contains("facebook")) {
            return "facebook";
        } else if (lowerCase.contains("applovin")) {
            return "applovin";
        } else if (lowerCase.contains("ironsource")) {
            return "ironsourceads";
        } else if (lowerCase.contains("mintegral")) {
            return "mintegral";
        } else if (lowerCase.contains("pangle")) {
            return "pangle";
        } else if (lowerCase.contains("unity")) {
            return "unityads";
        } else if (lowerCase.contains("vungle")) {
            return "vungle";
        } else if (lowerCase.contains("chartboost")) {
            return "chartboost";
        } else if (lowerCase.contains("fyber")) {
            return "fyber";
        } else if (lowerCase.contains("mobileads")) {
            return "admobMediator";
        } else if (lowerCase.contains("bigo")) {
            return "bigoads";
        } else {
            return "Unknown" + lowerCase;
        }
    }

    public void ShowDebuger() {
        // Does nothing before init. Otherwise it posts to the main thread and opens the SDK debug
        // menu for the interstitial unit, provided the activity is still valid then.
        if (!initState.isInitialized()) {
            return;
        }

        GoogleAdManager manager = this;
        mainHandler.post(() -> {
            Activity currentActivity = activityRef.get();
            if (!isActivityValid(currentActivity)) {
                return;
            }
            MobileAds.openDebugMenu(currentActivity, manager.interstitialAdUnitId);
        });
    }

    // -----------------------------------------------------------------------
    // Accessors for the ad callbacks
    // -----------------------------------------------------------------------

    static WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    /**
     * These package-private static accessors let the callback and runnable classes read and change
     * the manager's private state; they return the shared objects themselves.
     */
    static Handler getMainHandler(GoogleAdManager manager) {
        return manager.mainHandler;
    }

    static AtomicBoolean getInterstitialShowing(GoogleAdManager manager) {
        return manager.interstitialShowing;
    }

    static AtomicBoolean getRewardedShowing(GoogleAdManager manager) {
        return manager.rewardedShowing;
    }

    static AtomicBoolean getRewardEarned(GoogleAdManager manager) {
        return manager.rewardEarned;
    }

    static int getInterstitialCount(GoogleAdManager manager) {
        return manager.interstitialCount;
    }

    /**
     * Callbacks increment the count as get followed by set, inside runnables posted to
     * mainHandler.
     */
    static void setInterstitialCount(GoogleAdManager manager, int count) {
        manager.interstitialCount = count;
    }

    static int getRewardedCount(GoogleAdManager manager) {
        return manager.rewardedCount;
    }

    static void setRewardedCount(GoogleAdManager manager, int count) {
        manager.rewardedCount = count;
    }

    static boolean checkActivityValid(GoogleAdManager manager, Activity activity) {
        return manager.isActivityValid(activity);
    }

    static void notifyInterstitialEvent(GoogleAdManager manager, String state, String error,
            InterstitialAd interstitial, String adUnitId, AdValue paidValue) {
        manager.logInterstitialEvent(state, error, interstitial, adUnitId, paidValue);
    }

    static void notifyRewardedEvent(GoogleAdManager manager, String state, String error,
            RewardedAd rewardedAd, String adUnitId, AdValue paidValue) {
        manager.logRewardedEvent(state, error, rewardedAd, adUnitId, paidValue);
    }

    /**
     * Builds an ordered "key=value" list and sends it as "LTV_Ad_Interstitial". "value" is micros
     * divided by 1000, so 25,000 micros is logged as 25.0, while onAdPaid reports the same ad as
     * 0.025 revenue.
     */
    private void logInterstitialEvent(String state, String error, InterstitialAd interstitial, String adUnitId, AdValue paidValue) {
        final int noData = -1;
        final int zeroData = 0;
        ArrayList<String> eventData = new ArrayList<>();
        // Adapts the two-argument sink to the static addEventParam, bound to this call's list;
        // keys are cast to String.
        EventParamSink eventParamSink = (key, value) -> addEventParam(eventData, (String) key, value);
        eventParamSink.addEventParam("waterfall_type", "notMultiAd");
        // Falls back to the manager's interstitial unit when the caller passes null or an empty
        // id.
        if (adUnitId != null && !adUnitId.isEmpty()) {
            eventParamSink.addEventParam("ad_unit_id", adUnitId);
        } else {
            eventParamSink.addEventParam("ad_unit_id", getInterstitialAdUnitId());
        }
        eventParamSink.addEventParam("load_source", interstitialLoadSource.name());
        eventParamSink.addEventParam("state", state);
        if (interstitial != null && interstitial.getResponseInfo() != null) {
            eventParamSink.addEventParam("network", interstitial.getResponseInfo().getAdapterClassName());
            eventParamSink.addEventParam("ad_response_id", interstitial.getResponseInfo().getResponseId());
        }
        eventParamSink.addEventParam("mediation_group", getMediationGroupName(interstitial != null ? interstitial.getResponseInfo() : null));
        if (paidValue != null) {
            eventParamSink.addEventParam("value", (float) (paidValue.getValueMicros() / 1000.0));
        }
        // error_string is added only for "fail"; on other states the error argument is ignored.
        if ("fail".equals(state)) {
            eventParamSink.addEventParam("error_string", error);
        }
        eventParamSink.addEventParam("source", adSource);
        eventParamSink.addEventParam("count", interstitialCount);
        eventParamSink.addEventParam("mediation_group",
                getMediationGroupName(interstitial != null ? interstitial.getResponseInfo() : null));
        Log.d("GoogleAdManager",
                "InterstitialAd mediation_group=" + getMediationGroupName(
                        interstitial != null ? interstitial.getResponseInfo() : null));
        // Interstitials never change currency, so a success logs zero for all six gain and spend
        // fields.
        if ("success".equals(state)) {
            eventParamSink.addEventParam("coin_gain", zeroData);
            eventParamSink.addEventParam("coin_spend", zeroData);
            eventParamSink.addEventParam("gem_gain", zeroData);
            eventParamSink.addEventParam("gem_spend", zeroData);
            eventParamSink.addEventParam("ticket_gain", zeroData);
            eventParamSink.addEventParam("ticket_spend", zeroData);
        }
        eventParamSink.addEventParam("game_mode", gameMode);
        eventParamSink.addEventParam("song_name", songName);
        eventParamSink.addEventParam("music_id", musicId);
        // Fill and wait times are always logged as -1 here.
        eventParamSink.addEventParam("ad_fill_time", noData);
        eventParamSink.addEventParam("ad_wait_time", noData);

        KaAdsUtil.nativeLogPhoenixEventByArray(
                "LTV_Ad_Interstitial",
                eventData.toArray(new String[0])
        );
    }

    /**
     * Same format as the interstitial event but sent as "LTV_Ad_Video". The fields come in a
     * different order, and "value" is computed in float arithmetic.
     */
    private void logRewardedEvent(String state, String error, RewardedAd rewardedAd, String adUnitId, AdValue paidValue) {
        final int noData = -1;
        final int zeroData = 0;

        ArrayList<String> eventData = new ArrayList<>();
        EventParamSink eventParamSink = (key, value) -> addEventParam(eventData, (String) key, value);
        eventParamSink.addEventParam("waterfall_type", "notMultiAd");
        if (adUnitId != null && !adUnitId.isEmpty()) {
            eventParamSink.addEventParam("ad_unit_id", adUnitId);
        } else {
            eventParamSink.addEventParam("ad_unit_id", getRewardedAdUnitId());
        }
        eventParamSink.addEventParam("load_source", rewardedLoadSource.name());
        eventParamSink.addEventParam("state", state);
        eventParamSink.addEventParam("source", rewardedSource);
        eventParamSink.addEventParam("count", rewardedCount);
        eventParamSink.addEventParam("game_mode", rewardedGameMode);
        eventParamSink.addEventParam("song_name", rewardedSongName);
        eventParamSink.addEventParam("music_id", rewardedMusicId);
        eventParamSink.addEventParam("mediation_group", getMediationGroupName(rewardedAd != null ? rewardedAd.getResponseInfo() : null));
        Log.d("GoogleAdManager",
                "Rewarded mediation_group=" + getMediationGroupName(
                        rewardedAd != null ? rewardedAd.getResponseInfo() : null));

        if (rewardedAd != null) {
            ResponseInfo responseInfo = rewardedAd.getResponseInfo();
            if (responseInfo != null) {
                eventParamSink.addEventParam("network", responseInfo.getAdapterClassName());
                eventParamSink.addEventParam("ad_response_id", responseInfo.getResponseId());
            }
        }
        eventParamSink.addEventParam("mediation_group", getMediationGroupName(rewardedAd != null ? rewardedAd.getResponseInfo() : null));

        if (paidValue != null) {
            eventParamSink.addEventParam("value", paidValue.getValueMicros() / 1000.0F);
        }
        if ("fail".equals(state)) {
            eventParamSink.addEventParam("error_string", error);
        }

        if ("success".equals(state)) {
            // Positive amounts are gains and negative ones are spends; for example, coin 30 gives
            // gain 30 and spend 0, and coin -50 gives gain 0 and spend 50. Integer.MIN_VALUE
            // negates to itself.
            int coinGain = coinReward >= 0 ? coinReward : zeroData;
            int coinSpend = coinReward >= 0 ? zeroData : -1 * coinReward;
            int gemGain = gemReward >= 0 ? gemReward : zeroData;
            int gemSpend = gemReward >= 0 ? zeroData : -1 * gemReward;
            int ticketGain = ticketReward >= 0 ? ticketReward : zeroData;
            int ticketSpend = ticketReward >= 0 ? zeroData : -1 * ticketReward;
            eventParamSink.addEventParam("coin_gain", coinGain);
            eventParamSink.addEventParam("coin_spend", coinSpend);
            eventParamSink.addEventParam("gem_gain", gemGain);
            eventParamSink.addEventParam("gem_spend", gemSpend);
            eventParamSink.addEventParam("ticket_gain", ticketGain);
            eventParamSink.addEventParam("ticket_spend", ticketSpend);
        }
        eventParamSink.addEventParam("ad_fill_time", noData);
        eventParamSink.addEventParam("ad_wait_time", noData);

        KaAdsUtil.nativeLogPhoenixEventByArray(
                "LTV_Ad_Video",
                eventData.toArray(new String[0])
        );
    }

    /**
     * Clears both flags, then queues nativeOnAdHidden(false); the stored context and reward fields
     * are left unchanged.
     */
    private void resetRewardedState() {
        rewardEarned.set(false);
        rewardedShowing.set(false);
        NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(false));
    }

    /**
     * success and is_reinit are written as "True" or "False", while all_sdk_init uses Java's
     * "true" or "false". A null errorMessage becomes an empty value, and the failure path passes
     * error code 1.
     */
    private void logInitEvent(boolean success, String errorMessage, int errorCode,
            boolean isReinit, boolean allSdkInit, int adaptersReady, String failedAdapter,
            String initializationState, String description, String adapterLatency) {
        KaAdsUtil.nativeLogPhoenixEventByArray(
                "LTV_Ad_Init",
                new String[]{
                        "mediation=Google",
                        "success=" + (success ? "True" : "False"),
                        "error_message=" + (errorMessage == null ? "" : errorMessage),
                        "error_code=" + errorCode,
                        "is_reinit=" + (isReinit ? "True" : "False"),
                        "all_sdk_init=" + allSdkInit,
                        "number_of_adapters_ready=" + adaptersReady,
                        "failed_adapter=" + failedAdapter,
                        "initialization_state=" + initializationState,
                        "description=" + description,
                        "adapter_latency=" + adapterLatency
                }
        );
    }

    private interface EventParamSink {
        void addEventParam(Object key, Object value);
    }

    /**
     * A null list or key adds nothing, and a null value leaves the part after "=" empty; for
     * example, key "count" with value 3 adds "count=3".
     */
    private static void addEventParam(ArrayList<String> eventData, String key, Object value) {
        if (eventData == null || key == null) {
            return;
        }
        eventData.add(key + "=" + (value == null ? "" : String.valueOf(value)));
    }

    /**
     * Summary of one init callback's adapter map, used both to decide success and to fill the init
     * event fields.
     */
    private static final class InitResult {
        final boolean anySucceeded;
        final boolean noFailures;
        final int readyCount;
        final String failedAdapters;
        final String failedStates;
        final String failedDescriptions;
        final String readyAdapterLatencies;

        private InitResult(boolean anySucceeded, boolean noFailures, int readyCount,
                String failedAdapters, String failedStates, String failedDescriptions,
                String readyAdapterLatencies) {
            this.anySucceeded = anySucceeded;
            this.noFailures = noFailures;
            this.readyCount = readyCount;
            this.failedAdapters = failedAdapters;
            this.failedStates = failedStates;
            this.failedDescriptions = failedDescriptions;
            this.readyAdapterLatencies = readyAdapterLatencies;
        }

        /**
         * The map is raw, so keys are cast to String and values to AdapterStatus. Within each
         * list, ";" comes before every item after the first. For example, two COMPLETE adapters
         * labelled a and b with latencies 120 and 40 give "a.120;b.40" and readyCount 2.
         */
        static InitResult fromAdapterStatusMap(Map adapterStatusMap) {
            StringBuilder failedAdapters = new StringBuilder();
            StringBuilder failedStates = new StringBuilder();
            StringBuilder failedDescriptions = new StringBuilder();
            StringBuilder readyLatencies = new StringBuilder();
            boolean anySucceeded = false;
            int readyCount = 0;
            boolean noFailures = true;
            for (String adapterClass : (Set<String>) adapterStatusMap.keySet()) {
                AdapterStatus adapterStatus = (AdapterStatus) adapterStatusMap.get(adapterClass);
                // Any state other than COMPLETE counts as a failure and is added to the three
                // failure lists.
                if (adapterStatus.getInitializationState()
                        == AdapterStatus.InitializationState.COMPLETE) {
                    if (anySucceeded) {
                        readyLatencies.append(";");
                    }
                    readyLatencies.append(GoogleAdManager.getAdNetworkName(adapterClass));
                    readyLatencies.append(".");
                    readyLatencies.append(adapterStatus.getLatency());
                    Log.d("GoogleAdManager", adapterClass + " initialized successfully in "
                            + adapterStatus.getLatency() + "ms");
                    anySucceeded = true;
                    readyCount++;
                } else {
                    String description = adapterStatus.getDescription();
                    if (!noFailures) {
                        failedAdapters.append(";");
                        failedStates.append(";");
                        failedDescriptions.append(";");
                    }
                    failedAdapters.append(GoogleAdManager.getAdNetworkName(adapterClass));
                    failedStates.append(adapterStatus.getInitializationState());
                    failedDescriptions.append(description);
                    noFailures = false;
                }
            }
            return new InitResult(anySucceeded, noFailures, readyCount,
                    failedAdapters.toString(), failedStates.toString(),
                    failedDescriptions.toString(), readyLatencies.toString());
        }
    }

}
