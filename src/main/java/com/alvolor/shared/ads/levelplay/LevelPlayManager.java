/*
 * Runs the LevelPlay ad path as a lazily created singleton. initialize starts the SDK, and after a
 * failure it posts a retry with a growing delay; ad requests made before success are flagged and
 * replayed from the success callback. Rewarded requests go to one waterfall, made on first use. An
 * interstitial request builds the MADU or single slots plus five post-bid slots, then loads them
 * tier by tier. The slots' callbacks drive the post-bid chain, where each slot is asked to load
 * only while the slot it depends on is ready with a positive CPM. Closing an interstitial, or
 * failing to show it, tells the engine on its GL thread and reloads that slot.
 */
package com.alvolor.shared.ads.levelplay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvolor.shared.ads.KaAdsConfig;
import com.alvolor.shared.ads.KaAdsUtil;
import com.alvolor.shared.analytics.KaTenjin;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.error.KaError;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import dev.norvanex.lib.NorvanexEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide owner of the LevelPlay path: initialises the SDK (retrying with backoff), owns the
 * rewarded waterfall and the interstitial slots (MADU tiers or single, then the post-bid chain),
 * and tells the engine when an interstitial is over.
 */
public class LevelPlayManager implements LevelPlayInterstitialSlot.SlotListener {
    /**
     * Created on first use by getInstance; all ad state lives in this one object.
     */
    static LevelPlayManager instance = null;

    /**
     * Starts out holding null, so get() returns null until initialize stores the caller's
     * reference. The retry lambda reads the field again, so a retry uses whatever activity the
     * latest initialize call passed.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Init retries and staggered tier loads are posted here, so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while an init call is in flight and cleared by either callback, so only one
     * LevelPlay.init runs at a time.
     */
    private boolean initializing = false;
    private boolean initialized = false;
    /**
     * Counts failures since the last success; it drives the backoff delay and the is_reinit flag
     * of the analytics event.
     */
    private int initFailCount = 0;
    /**
     * Requests made before init succeeds are remembered once and replayed by the init callback.
     */
    private boolean interstitialPending = false;
    private boolean rewardedPending = false;

    /**
     * Null until the first rewarded request after init. hasRewardedVideo, showRewardedVideo and
     * getRewardLoadFailedMessage each handle the null case.
     */
    private LevelPlayRewardedWaterfall rewardedWaterfall = null;

    /**
     * MADU high/med/low slots, or the single slot when multi interstitial is off; index 0..4 of
     * the post-bid array holds PB1..PB5.
     */
    private final List<LevelPlayInterstitialSlot> interstitialSlots = new ArrayList<>();
    /**
     * All five are filled together by createInterstitialSlots. Before that every element is null,
     * which getAllInterstitialSlots skips.
     */
    private final LevelPlayInterstitialSlot[] interstitialPostBidSlots = new LevelPlayInterstitialSlot[5];
    /**
     * Set when a post-bid slot can no longer retry. It blocks every post-bid load until
     * requestInterstitial runs again, or until a post-bid slot closes or fails to show.
     */
    private boolean interstitialChainStopped;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized LevelPlayManager getInstance() {
        if (instance == null) {
            instance = new LevelPlayManager();
        }
        return instance;
    }

    /**
     * "key=value" as the analytics events take it; a null value is sent as "key=".
     */
    public static void appendParam(ArrayList<String> params, String key, Object value) {
        // With a null list or key nothing is added.
        if (params != null && key != null) {
            params.add(key + "=" + (value == null ? "" : String.valueOf(value)));
        }
    }

    /**
     * Impression-level revenue of one ad format goes to Tenjin.
     */
    public static LevelPlayImpressionDataListener impressionDataListener(String format) {
        // Each impression's full data map is logged and passed to Tenjin; a null impression is
        // ignored.
        return impressionData -> {
            if (impressionData == null) {
                return;
            }
            Log.d("LevelPlayManager", format + " impression: " + impressionData.getAllData());
            KaTenjin.logAdImpressionIronSource(impressionData.getAllData());
        };
    }

    /**
     * The same five keys go out on success and failure; flags are sent as "True"/"False" and a
     * null message as an empty string.
     */
    private void logInitEvent(boolean success, String errorMessage, int errorCode, boolean isReinit) {
        KaAdsUtil.nativeLogPhoenixEventByArray("LTV_Ad_Init", new String[] {
                "mediation=LevelPlay",
                "success=" + (success ? "True" : "False"),
                "error_message=" + (errorMessage == null ? "" : errorMessage),
                "error_code=" + errorCode,
                "is_reinit=" + (isReinit ? "True" : "False")
        });
    }

    /**
     * Consent is pushed to the networks on every call, as for the other mediators; only one init
     * runs at a time, and none after success.
     */
    public void initialize(WeakReference<Activity> weakActivity) {
        // Stored before the activity check, so later retries use this reference even when this
        // call returns early.
        activityRef = weakActivity;
        KaConsentManager.updateCCPAConsent();
        KaConsentManager.updateCOPPAConsent();
        KaConsentManager.updateLGPDConsent();

        Activity activity = activityRef.get();
        // A finishing activity counts as unusable too. This path schedules no retry, so init waits
        // for the next initialize call.
        if (activity == null || activity.isFinishing()) {
            KaError.log("LevelPlay initialization failed", "Activity weak reference is null");
            return;
        }
        if (initializing || initialized) {
            return;
        }
        // Cleared in both onInitFailed and onInitSuccess.
        initializing = true;

        LevelPlayInitRequest request = new LevelPlayInitRequest.Builder(LevelPlayAdUnitIds.APP_KEY).build();
        LevelPlay.init(activity, request, new LevelPlayInitListener() {
            @Override
            public void onInitFailed(LevelPlayInitError error) {
                // Read before the increment: the first failure logs is_reinit=False and every
                // later one logs True.
                boolean isReinit = initFailCount > 0;
                initFailCount++;
                initializing = false;
                // 2, 4, 8 ... seconds, capped at 64.
                long delayMs = (long) Math.pow(2, Math.min(6, initFailCount)) * 1000;
                // The count is already incremented, so the first failure waits 2^1 × 1000 = 2000
                // ms and the sixth or later waits 2^6 × 1000 = 64000 ms. initializing was cleared
                // above, so the posted call gets past the guard.
                mainHandler.postDelayed(() -> initialize(activityRef), delayMs);
                logInitEvent(false, error.getErrorMessage(), error.getErrorCode(), isReinit);
            }

            @Override
            public void onInitSuccess(LevelPlayConfiguration configuration) {
                // Failures before this success mark the success event as a re-init.
                boolean isReinit = initFailCount > 0;
                initFailCount = 0;
                initialized = true;
                initializing = false;
                logInitEvent(true, "", 0, isReinit);
                KaAdsUtil.nativeOnInitialized();

                // Each flag is cleared before its request runs. The replayed request now passes
                // the initialized check, so it cannot set the flag again.
                if (interstitialPending) {
                    interstitialPending = false;
                    requestInterstitial();
                }
                if (rewardedPending) {
                    rewardedPending = false;
                    requestRewardedVideo();
                }
            }
        });
    }

    public void showDebugger() {
        Activity activity = activityRef.get();
        // The test suite opens only after init and while the activity is still reachable.
        if (initialized && activity != null) {
            IronSource.launchTestSuite(activity);
        }
    }

    // -----------------------------------------------------------------------
    // Rewarded
    // -----------------------------------------------------------------------

    /**
     * The waterfall reads its tiers from KaAdsConfig when it is made, at the first request after
     * init.
     */
    public void requestRewardedVideo() {
        // Before init the request is only remembered, so several early calls still give one
        // replay.
        if (!initialized) {
            rewardedPending = true;
            return;
        }
        // Made once per manager. createSlots must run before the first requestAds, and later
        // requests only call requestAds again.
        if (rewardedWaterfall == null) {
            rewardedWaterfall = new LevelPlayRewardedWaterfall();
            rewardedWaterfall.createSlots();
        }
        rewardedWaterfall.requestAds();
    }

    public boolean hasRewardedVideo() {
        return rewardedWaterfall != null && rewardedWaterfall.isAdReady();
    }

    public String getRewardLoadFailedMessage() {
        if (rewardedWaterfall == null) {
            return "Multi Reward Ad is not init";
        }
        return rewardedWaterfall.getLoadFailedMessage();
    }

    public void showRewardedVideo(String source, int coinReward, int gemReward, int ticketReward,
                                  String gameMode, String songName, String musicId) {
        if (rewardedWaterfall == null) {
            // With no waterfall there is nothing to show, so the engine hears at once, on its GL
            // thread, that the ad is hidden. The interstitial paths pass true here, this one
            // passes false.
            NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(false));
            return;
        }
        rewardedWaterfall.show(source, coinReward, gemReward, ticketReward, gameMode, songName, musicId);
    }

    public boolean isPlayingAd() {
        // True while the rewarded waterfall or any interstitial slot, post-bid included, is
        // playing.
        if (rewardedWaterfall != null && rewardedWaterfall.isPlayingAd()) {
            return true;
        }
        for (LevelPlayInterstitialSlot slot : getAllInterstitialSlots()) {
            if (slot.isPlayingAd()) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Interstitial
    // -----------------------------------------------------------------------

    private void createInterstitialSlots() {
        // The guard looks only at the MADU/single list. When multi interstitial is on with every
        // tier off, the list stays empty and each call builds the five post-bid slots anew.
        if (!interstitialSlots.isEmpty()) {
            return;
        }
        // The slots are added high, med, low, which sets the tier order that loadInterstitialTier
        // walks.
        if (KaAdsConfig.isEnableMultiInt()) {
            if (KaAdsConfig.isEnableMultiIntHigh()) {
                interstitialSlots.add(new LevelPlayInterstitialSlot(LevelPlaySlotKind.MADU_HIGH, LevelPlayAdUnitIds.INT_MADU_HIGH, this));
            }
            if (KaAdsConfig.isEnableMultiIntMid()) {
                interstitialSlots.add(new LevelPlayInterstitialSlot(LevelPlaySlotKind.MADU_MED, LevelPlayAdUnitIds.INT_MADU_MED, this));
            }
            if (KaAdsConfig.isEnableMultiIntLow()) {
                interstitialSlots.add(new LevelPlayInterstitialSlot(LevelPlaySlotKind.MADU_LOW, LevelPlayAdUnitIds.INT_MADU_LOW, this));
            }
        } else {
            interstitialSlots.add(new LevelPlayInterstitialSlot(LevelPlaySlotKind.SINGLE, LevelPlayAdUnitIds.INT_SINGLE, this));
        }
        // kinds[i] pairs with array index i, while the ad unit ids are one-based: index 0 gets
        // interstitialPostBidId(1) for PB1.
        LevelPlaySlotKind[] kinds = {LevelPlaySlotKind.PB1, LevelPlaySlotKind.PB2, LevelPlaySlotKind.PB3, LevelPlaySlotKind.PB4, LevelPlaySlotKind.PB5};
        for (int i = 0; i < interstitialPostBidSlots.length; i++) {
            interstitialPostBidSlots[i] = new LevelPlayInterstitialSlot(kinds[i], LevelPlayAdUnitIds.interstitialPostBidId(i + 1), this);
            interstitialPostBidSlots[i].setMaxTries(KaAdsConfig.getPostBidIntMaxTries(i));
        }
    }

    /** MADU or single slots first, then PB1..PB5: the order that settles ties. */
    private List<LevelPlayInterstitialSlot> getAllInterstitialSlots() {
        // A fresh list on every call; post-bid entries stay out until createInterstitialSlots has
        // filled the array.
        List<LevelPlayInterstitialSlot> slots = new ArrayList<>(interstitialSlots);
        for (LevelPlayInterstitialSlot slot : interstitialPostBidSlots) {
            if (slot != null) {
                slots.add(slot);
            }
        }
        return slots;
    }

    public void requestInterstitial() {
        if (!initialized) {
            interstitialPending = true;
            return;
        }
        createInterstitialSlots();
        // A new request reopens a chain that a failed post-bid retry had stopped.
        interstitialChainStopped = false;
        loadInterstitialTier(0);
    }

    /**
     * Staggered: each tier loads after the one before had requestIntTimeout to fill, and a ready
     * tier ends the pass. Otherwise every tier loads at once.
     */
    private void loadInterstitialTier(int tier) {
        // The pass ends past the last tier or at a tier that is already ready, in both modes. If
        // the high tier holds an ad, neither med nor low is loaded.
        if (tier >= interstitialSlots.size() || interstitialSlots.get(tier).isReady()) {
            return;
        }
        interstitialSlots.get(tier).loadMadu();
        // Without staggering, the recursion asks every remaining tier at once, stopping only at a
        // ready one.
        if (!KaAdsConfig.isEnableStaggeredInt()) {
            loadInterstitialTier(tier + 1);
            return;
        }
        // After getRequestIntTimeout seconds (for example 2.5 gives 2500 ms), the next tier loads
        // only if no MADU or single slot is ready by then.
        mainHandler.postDelayed(() -> {
            if (getMaxReadyInterstitialCpm() < 0) {
                loadInterstitialTier(tier + 1);
            }
        }, (long) (KaAdsConfig.getRequestIntTimeout() * 1000));
    }

    /** Best CPM among ready MADU or single slots, -1 when none is ready. */
    private double getMaxReadyInterstitialCpm() {
        // The -1 result counts as "no dependency", because loadInterstitialPostBid and the retry
        // path both need a CPM above zero.
        double maxCpm = -1;
        for (LevelPlayInterstitialSlot slot : interstitialSlots) {
            if (slot.isReady()) {
                maxCpm = Math.max(maxCpm, slot.getRevenueCpmUsd());
            }
        }
        return maxCpm;
    }

    public boolean hasInterstitial() {
        // Post-bid slots count too, so a filled PB slot alone makes an interstitial available.
        for (LevelPlayInterstitialSlot slot : getAllInterstitialSlots()) {
            if (slot.isReady()) {
                return true;
            }
        }
        return false;
    }

    public String getIntLoadFailedMessage() {
        // Before the first request after init, no slots exist.
        if (interstitialSlots.isEmpty()) {
            return "Multi Int Ad is not init";
        }
        StringBuilder sb = new StringBuilder();
        for (LevelPlayInterstitialSlot slot : getAllInterstitialSlots()) {
            if (!slot.isReady()) {
                // One line per slot that is not ready, such as "PB2:" followed by that slot's
                // message. When every slot is ready the string is empty.
                sb.append(slot.getKind()).append(":").append(slot.getLoadFailedMessage()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Shows the first ready rough-fallback slot, else the ready slot with the best CPM; with none
     * ready the engine is told at once that the ad is over.
     */
    public void showInterstitial(String source, String gameMode, String songName, String musicId) {
        LevelPlayInterstitialSlot best = null;
        for (LevelPlayInterstitialSlot slot : getAllInterstitialSlots()) {
            if (!slot.isReady()) {
                continue;
            }
            // The first ready fallback slot in list order wins, whatever the CPMs. Otherwise the
            // strict > keeps the earlier slot on a tie, so a MADU slot at 3.0 beats PB1 at 3.0.
            if (slot.getIsFallbackNetwork()) {
                best = slot;
                break;
            }
            if (best == null || slot.getRevenueCpmUsd() > best.getRevenueCpmUsd()) {
                best = slot;
            }
        }
        if (best == null) {
            // With nothing ready the engine still gets its hidden callback, so it never waits for
            // an ad.
            NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(true));
            return;
        }
        best.show(source, gameMode, songName, musicId, best.getIsFallbackNetwork());
    }

    @Override
    public void onSlotLoaded(LevelPlayInterstitialSlot slot) {
        // A MADU or single fill starts the chain at PB1. Its floor comes from the best ready CPM,
        // which may belong to another tier than this slot.
        if (!slot.getKind().isPostBid()) {
            loadInterstitialPostBid(1, getMaxReadyInterstitialCpm());
            return;
        }
        // A filled PBn asks for PB(n+1) with its own CPM; PB2 filling at 4.0 requests PB3 from
        // 4.0. After PB5, rank 6 is dropped by the rank check below.
        int index = slot.getKind().postBidIndexOneBased();
        loadInterstitialPostBid(index + 1, slot.getRevenueCpmUsd());
    }

    /**
     * PBn loads with a floor of its dependency's CPM (the best ready MADU slot for PB1, PB(n-1)
     * after) times its margin, while the chain is enabled up to it.
     */
    private void loadInterstitialPostBid(int rank, double dependencyCpm) {
        // Config lookups take a zero-based index, so rank 1 asks isPostBidIntChainEnabledUpTo(0).
        if (interstitialChainStopped || rank > 5 || !KaAdsConfig.isPostBidIntChainEnabledUpTo(rank - 1)) {
            return;
        }
        LevelPlayInterstitialSlot next = interstitialPostBidSlots[rank - 1];
        // No positive dependency, or a slot already filled or loading, means no new load. Repeated
        // callbacks therefore don't restart a request in progress.
        if (dependencyCpm <= 0 || next.isReady() || next.isRequesting()) {
            return;
        }
        // The margin and max tries come from the same zero-based config index as the chain check.
        next.reloadFromDependencyCpm(dependencyCpm, KaAdsConfig.getPostBidIntMargin(rank - 1), KaAdsConfig.getPostBidIntMaxTries(rank - 1));
    }

    private double getInterstitialDependencyCpm(int rank) {
        // PB1 depends on the best ready MADU or single slot.
        if (rank <= 1) {
            return getMaxReadyInterstitialCpm();
        }
        // rank - 2 is PB(n-1) in the zero-based array; rank 3 reads index 1, which is PB2. A
        // dependency that is not ready gives -1.
        LevelPlayInterstitialSlot dependency = interstitialPostBidSlots[rank - 2];
        return dependency.isReady() ? dependency.getRevenueCpmUsd() : -1;
    }

    @Override
    public void onSlotLoadFailed(LevelPlayInterstitialSlot slot) {
        // MADU failures wait for the next request; a post-bid slot retries while it may.
        if (!slot.getKind().isPostBid()) {
            return;
        }
        int rank = slot.getKind().postBidIndexOneBased();
        double dependencyCpm = getInterstitialDependencyCpm(rank);
        // The retry floor is dependency CPM × margin, so a dependency at 2.0 with margin 1.2 gives
        // 2.4. When tries are used up or the dependency is gone, the whole chain stops.
        if (slot.canRetryLoad() && dependencyCpm > 0) {
            slot.loadWithBidFloorCpm(dependencyCpm * KaAdsConfig.getPostBidIntMargin(rank - 1));
            return;
        }
        interstitialChainStopped = true;
    }

    @Override
    public void onSlotClosed(LevelPlayInterstitialSlot slot) {
        // Closing and failing to show are handled alike. The engine is told first, then the slot
        // reloads.
        NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(true));
        reloadAfterShow(slot);
    }

    @Override
    public void onSlotDisplayFailed(LevelPlayInterstitialSlot slot) {
        NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(true));
        reloadAfterShow(slot);
    }

    private void reloadAfterShow(LevelPlayInterstitialSlot slot) {
        if (slot.getKind().isPostBid()) {
            int rank = slot.getKind().postBidIndexOneBased();
            // A shown post-bid slot gets its full count of tries again, and the stopped flag is
            // cleared. Its reload still needs its dependency ready with a positive CPM.
            slot.resetLoadAttempts();
            interstitialChainStopped = false;
            loadInterstitialPostBid(rank, getInterstitialDependencyCpm(rank));
            return;
        }
        // A MADU or single slot reloads on its own, without the staggered pass, and does not
        // trigger requestInterstitial.
        slot.loadMadu();
    }
}
