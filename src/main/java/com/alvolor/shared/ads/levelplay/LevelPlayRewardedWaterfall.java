/*
 * Coordinates the rewarded slots: three tiered MADU slots or one single slot, plus a chain of five
 * post-bid slots. Each post-bid slot takes its bid floor from the CPM of the slot before it.
 * requestAds either loads every base slot at once or, with staggering, starts a 20 ms ticker whose
 * state machine loads high, then med, then low, moving down on each timeout and stopping once the
 * current tier is ready. Slot callbacks drive the chain: a base load schedules a PB1 refresh, a
 * post-bid load starts the next post-bid slot, and a close or display failure reloads that slot.
 * createSlots must run before requestAds, since the post-bid code indexes postBidSlots without
 * null checks.
 */
package com.alvolor.shared.ads.levelplay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvolor.shared.ads.KaAdsConfig;
import com.alvolor.shared.ads.KaAdsUtil;

import dev.norvanex.lib.NorvanexEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewarded orchestration facade for LevelPlay.
 *
 * This class owns the MADU stagger and the post-bid per-slot chain.
 */
public class LevelPlayRewardedWaterfall implements LevelPlayRewardedSlot.SlotListener {
    /**
     * Read once from KaAdsConfig; when multi-RV is off, every tier flag, staggering and the
     * timeout are forced off so only the single slot is used.
     */
    private final boolean enableMultiRvHigh;
    private final boolean enableMultiRvMid;
    private final boolean enableMultiRvLow;
    private final boolean enableStaggeredRv;
    private final boolean enableMultiRv;
    /**
     * Per-tier stagger timeout in milliseconds; a config value of 2.5 becomes 2500.
     */
    private final int requestTimeoutMs;

    /**
     * A *_START state means the tier is next to be checked or requested; a *_REQUESTED state means
     * its load was issued and elapsedMs is timing it.
     */
    private enum WaterfallState {
        IDLE, START,
        HIGH_START, HIGH_REQUESTED,
        MED_START, MED_REQUESTED,
        LOW_START, LOW_REQUESTED
    }

    private WaterfallState state = WaterfallState.IDLE;
    /**
     * staggerActive gates stepStagger; elapsedMs sums tick deltas and is zeroed when each tier's
     * load is issued.
     */
    private boolean staggerActive;
    private float elapsedMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one delayed refreshFirstPostBid; each scheduleStagger call replaces it.
     */
    private Runnable pendingRunnable;

    private LevelPlayRewardedSlot highSlot;
    private LevelPlayRewardedSlot medSlot;
    private LevelPlayRewardedSlot lowSlot;
    private LevelPlayRewardedSlot singleSlot;

    /**
     * PB1 to PB5 sit at indices 0 to 4; the slot at index i takes its floor from index i-1, and
     * index 0 takes it from the best ready base slot.
     */
    private final LevelPlayRewardedSlot[] postBidSlots = new LevelPlayRewardedSlot[5];
    /**
     * Set when the chain runs past its last slot or config limit, or when a post-bid slot cannot
     * retry; requestAds clears it.
     */
    private boolean chainStopped;

    private android.os.Handler staggerHandler;
    private Runnable staggerTicker;
    /**
     * Makes startStaggerTicker run only once; the ticker keeps rescheduling itself while this
     * stays true.
     */
    private boolean started;

    public LevelPlayRewardedWaterfall() {
        enableMultiRv = KaAdsConfig.isEnableMultiRV();
        if (enableMultiRv) {
            enableMultiRvHigh = KaAdsConfig.isEnableMultiRVHigh();
            enableMultiRvMid = KaAdsConfig.isEnableMultiRVMid();
            enableMultiRvLow = KaAdsConfig.isEnableMultiRVLow();
            enableStaggeredRv = KaAdsConfig.isEnableStaggeredRV();
            requestTimeoutMs = (int)(KaAdsConfig.getRequestRVTimeout() * 1000.0f);
        } else {
            enableMultiRvHigh = false;
            enableMultiRvMid = false;
            enableMultiRvLow = false;
            enableStaggeredRv = false;
            requestTimeoutMs = 0;
        }
    }

    public void createSlots() {
        // Each slot is created only when its field is null, so repeated calls add nothing. Base
        // slots go into allSlots; post-bid slots live only in postBidSlots and take their
        // per-index retry limit from config.
        if (enableMultiRv) {
            if (enableMultiRvHigh && highSlot == null) {
                highSlot = new LevelPlayRewardedSlot(LevelPlaySlotKind.MADU_HIGH, "YOUR_RV_HIGH_AD_UNIT_ID", this);
                allSlots.add(highSlot);
            }
            if (enableMultiRvMid && medSlot == null) {
                medSlot = new LevelPlayRewardedSlot(LevelPlaySlotKind.MADU_MED, "YOUR_RV_MED_AD_UNIT_ID", this);
                allSlots.add(medSlot);
            }
            if (enableMultiRvLow && lowSlot == null) {
                lowSlot = new LevelPlayRewardedSlot(LevelPlaySlotKind.MADU_LOW, "YOUR_RV_LOW_AD_UNIT_ID", this);
                allSlots.add(lowSlot);
            }
        } else if (singleSlot == null) {
            // The single slot reuses the low-tier ad unit id.
            singleSlot = new LevelPlayRewardedSlot(LevelPlaySlotKind.SINGLE, "YOUR_RV_LOW_AD_UNIT_ID", this);
            allSlots.add(singleSlot);
        }

        LevelPlaySlotKind[] kinds = new LevelPlaySlotKind[] {
            LevelPlaySlotKind.PB1,
            LevelPlaySlotKind.PB2,
            LevelPlaySlotKind.PB3,
            LevelPlaySlotKind.PB4,
            LevelPlaySlotKind.PB5
        };
        for (int i = 0; i < postBidSlots.length; i++) {
            if (postBidSlots[i] == null) {
                postBidSlots[i] = new LevelPlayRewardedSlot(kinds[i], LevelPlayAdUnitIds.rewardedPostBidId(i + 1), this);
                postBidSlots[i].setMaxTries(KaAdsConfig.getPostBidRvMaxTries(i));
            }
        }
    }

    /**
     * Lists base slots first, then non-null post-bid slots in PB order. This order decides which
     * fallback slot getBestShowableSlot returns first and which slot keeps a CPM tie.
     */
    private List<LevelPlayRewardedSlot> getAllSlots() {
        List<LevelPlayRewardedSlot> slots = new ArrayList<>();
        for (LevelPlayRewardedSlot slot : allSlots) {
            slots.add(slot);
        }
        for (LevelPlayRewardedSlot slot : postBidSlots) {
            if (slot != null) {
                slots.add(slot);
            }
        }
        return slots;
    }

    public String getLoadFailedMessage() {
        // Adds one line per slot that is not ready, for example "PB2:Ad is requesting"; an empty
        // result means every slot is ready.
        StringBuilder sb = new StringBuilder();
        for (LevelPlayRewardedSlot slot : getAllSlots()) {
            if (slot == null || slot.isReady()) {
                continue;
            }
            sb.append(slot.getKind()).append(":").append(slot.getLoadFailedMessage()).append("\n");
        }
        return sb.toString();
    }

    public boolean isAdReady() {
        for (LevelPlayRewardedSlot slot : getAllSlots()) {
            if (slot != null && slot.isReady()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlayingAd() {
        for (LevelPlayRewardedSlot slot : getAllSlots()) {
            if (slot != null && slot.isPlayingAd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base slots only (MADU tiers or single), in creation order; post-bid slots are never added.
     */
    private final List<LevelPlayRewardedSlot> allSlots = new ArrayList<>();

    public void requestAds() {
        // A new request lets a stopped post-bid chain run again.
        chainStopped = false;

        // With staggering, the ticker starts once and the state machine is armed only from IDLE,
        // so a call during a running stagger does not restart it.
        if (enableMultiRv && enableStaggeredRv) {
            startStaggerTicker();
            if (state == WaterfallState.IDLE) {
                state = WaterfallState.START;
                staggerActive = true;
            }
            return;
        }

        // Without staggering, all base slots load together (any already loading is skipped) and
        // the PB1 refresh follows 300 ms later.
        for (LevelPlayRewardedSlot slot : allSlots) {
            slot.loadMadu();
        }

        scheduleStagger(300);
    }

    /**
     * Starts PB1 with a floor of the best ready base CPM times margin 0. It does nothing if the
     * chain is stopped, config disables it, no ready base slot has a positive CPM, or PB1 is
     * already ready or loading.
     */
    private void refreshFirstPostBid() {
        if (chainStopped) {
            return;
        }
        if (!KaAdsConfig.isPostBidRvChainEnabledUpTo(0)) {
            return;
        }

        double maxCpm = getMaxReadyCpm();
        if (maxCpm <= 0) {
            return;
        }

        LevelPlayRewardedSlot next = postBidSlots[0];
        if (next.isReady() || next.isRequesting()) {
            return;
        }

        next.resetLoadAttempts();
        next.reloadFromDependencyCpm(maxCpm, KaAdsConfig.getPostBidRvMargin(0), KaAdsConfig.getPostBidRvMaxTries(0));
    }

    /**
     * Highest CPM among ready base slots, or 0 when none is ready; post-bid slots are not counted.
     */
    private double getMaxReadyCpm() {
        double maxCpm = 0;
        for (LevelPlayRewardedSlot slot : allSlots) {
            if (slot == null || !slot.isReady()) {
                continue;
            }
            maxCpm = Math.max(maxCpm, slot.getRevenueCpmUsd());
        }
        return maxCpm;
    }

    public void show(String source,
                     int coinReward,
                     int gemReward,
                     int ticketReward,
                     String gameMode,
                     String songName,
                     String musicId) {
        LevelPlayRewardedSlot slot = getBestShowableSlot();
        if (slot == null) {
            // No ad will play: the engine is told at once, with no reward.
            NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(false));
            return;
        }
        slot.show(source, coinReward, gemReward, ticketReward, gameMode, songName, musicId, slot.getIsFallbackNetwork());
    }

    /**
     * A ready slot on a rough fallback network is returned at once, whatever its CPM. Otherwise
     * the strict comparison from -1 picks the highest CPM and keeps the earlier of equal slots, so
     * a ready slot at CPM 0 can still be chosen.
     */
    private LevelPlayRewardedSlot getBestShowableSlot() {
        LevelPlayRewardedSlot best = null;
        double bestCpm = -1;

        for (LevelPlayRewardedSlot slot : getAllSlots()) {
            if (slot == null || !slot.isReady()) {
                continue;
            }

            if (slot.getIsFallbackNetwork()) {
                return slot;
            }

            if (slot.getRevenueCpmUsd() > bestCpm) {
                bestCpm = slot.getRevenueCpmUsd();
                best = slot;
            }
        }

        return best;
    }

    /**
     * Base slots only; since it starts at 0 and uses >=, a later slot wins a CPM tie and a ready
     * slot at CPM 0 is still returned.
     */
    private LevelPlayRewardedSlot getBestReadySlot() {
        LevelPlayRewardedSlot best = null;
        double bestCpm = 0;
        for (LevelPlayRewardedSlot slot : allSlots) {
            if (slot == null || !slot.isReady()) {
                continue;
            }
            if (slot.getRevenueCpmUsd() >= bestCpm) {
                bestCpm = slot.getRevenueCpmUsd();
                best = slot;
            }
        }
        return best;
    }

    /**
     * Finds the dependency for a one-based post-bid index: PB1 (index 1) depends on the best ready
     * base slot, and PBn on postBidSlots[n-2], so PB3 uses PB2.
     */
    private LevelPlayRewardedSlot getSlotForIndex(int index) {
        if (index <= 1) {
            return getBestReadySlot();
        }
        return postBidSlots[index - 2];
    }

    @Override
    public void onSlotLoaded(LevelPlayRewardedSlot slot) {
        // A base load schedules the PB1 refresh 50 ms later and replaces any pending one, so a
        // burst of base loads triggers a single refresh.
        if (!slot.getKind().isPostBid()) {
            scheduleStagger(50);
            return;
        }

        int index = slot.getKind().postBidIndexOneBased();
        loadNextPostBid(index);
    }

    @Override
    public void onSlotLoadFailed(LevelPlayRewardedSlot slot) {
        // Base-slot failures are left to the stagger timeout; a post-bid slot retries while
        // canRetryLoad allows, and otherwise the whole chain stops.
        if (!slot.getKind().isPostBid()) {
            return;
        }

        if (slot.canRetryLoad()) {
            retryPostBid(slot);
            return;
        }

        chainStopped = true;
    }

    @Override
    public void onSlotClosed(LevelPlayRewardedSlot slot) {
        advanceAfterSlot(slot);
    }

    @Override
    public void onSlotDisplayFailed(LevelPlayRewardedSlot slot) {
        advanceAfterSlot(slot);
    }

    private void advanceAfterSlot(LevelPlayRewardedSlot slot) {
        // A post-bid slot reloads only if its dependency is ready; otherwise it stays empty until
        // the chain reaches it again. Config arrays are zero-based, hence index - 1.
        if (slot.getKind().isPostBid()) {
            int index = slot.getKind().postBidIndexOneBased();
            LevelPlayRewardedSlot dependency = getSlotForIndex(index);
            if (dependency != null && dependency.isReady()) {
                slot.resetLoadAttempts();
                slot.reloadFromDependencyCpm(dependency.getRevenueCpmUsd(), KaAdsConfig.getPostBidRvMargin(index - 1), KaAdsConfig.getPostBidRvMaxTries(index - 1));
            }
            return;
        }

        // A base slot reloads without a floor, and the PB1 refresh follows 100 ms later.
        slot.loadMadu();
        scheduleStagger(100);
    }

    /**
     * index is the one-based index of the slot that just loaded, which is also the zero-based
     * array index of the next slot. After PB2 (index 2) loads, postBidSlots[2] (PB3) loads with
     * PB2's CPM times margin 2. After PB5 (index 5) loads, the chain stops.
     */
    private void loadNextPostBid(int index) {
        if (chainStopped) {
            return;
        }
        if (index >= 5 || !KaAdsConfig.isPostBidRvChainEnabledUpTo(index)) {
            chainStopped = true;
            return;
        }

        LevelPlayRewardedSlot dependency = postBidSlots[index - 1];
        LevelPlayRewardedSlot next = postBidSlots[index];

        if (next.isReady() || next.isRequesting()) {
            return;
        }

        next.resetLoadAttempts();
        next.reloadFromDependencyCpm(dependency.getRevenueCpmUsd(), KaAdsConfig.getPostBidRvMargin(index), KaAdsConfig.getPostBidRvMaxTries(index));
    }

    private void retryPostBid(LevelPlayRewardedSlot failed) {
        int index = failed.getKind().postBidIndexOneBased();
        int indexForConfig = index - 1;

        // A null dependency, possible only for PB1 when no base slot is ready, skips the retry.
        LevelPlayRewardedSlot dependency = getSlotForIndex(index);
        if (dependency == null) {
            return;
        }

        // If the dependency is not ready, the best ready base CPM is used instead; this may be 0,
        // which loads without a floor.
        double dependencyCpm = dependency.isReady() ? dependency.getRevenueCpmUsd() : getMaxReadyCpm();

        failed.reloadFromDependencyCpm(dependencyCpm, KaAdsConfig.getPostBidRvMargin(indexForConfig), KaAdsConfig.getPostBidRvMaxTries(indexForConfig));
    }

    /**
     * Debounces refreshFirstPostBid: any pending call is cancelled and a new one is posted on the
     * main looper.
     */
    private void scheduleStagger(long delayMs) {
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = this::refreshFirstPostBid;
        mainHandler.postDelayed(pendingRunnable, delayMs);
    }

    /**
     * Ends a stagger run once a tier is ready or the last tier has timed out, then queues the PB1
     * refresh for the next main-loop turn.
     */
    private void resetStagger() {
        state = WaterfallState.IDLE;
        staggerActive = false;
        elapsedMs = 0;
        Log.d("LevelPlayRvWaterfall", "MADU stagger idle");
        scheduleStagger(0);
    }

    /**
     * The first tick comes after 100 ms, then one every 20 ms. Each tick passes the real time
     * since the last one, so a late tick still advances the timeout by the true gap.
     */
    private void startStaggerTicker() {
        if (started) return;
        started = true;
        staggerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Ticks the stagger state machine every 20 ms with the elapsed time since the last tick.
        staggerTicker = new Runnable() {
            private long lastTimeMs = System.currentTimeMillis();

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long dtMs = now - lastTimeMs;
                lastTimeMs = now;

                stepStagger(dtMs);
                if (started) {
                    staggerHandler.postDelayed(this, 20);
                }
            }
        };
        staggerHandler.postDelayed(staggerTicker, 100);
    }

    /**
     * Makes one transition per tick. Each *_START state skips a missing slot, ends the run if the
     * slot is already ready, or issues its load and zeroes the timer. Each *_REQUESTED state ends
     * the run once its slot is ready, or moves down a tier when elapsedMs reaches
     * requestTimeoutMs. With a 2000 ms timeout, high loads at about 0 ms, med at about 2000, and
     * low at about 4000, and the run ends by about 6000.
     */
    private void stepStagger(float dtMs) {
        if (!staggerActive) {
            return;
        }

        elapsedMs += dtMs;
        switch (state) {
            case START:
                // When high and med are both disabled, LOW_START is chosen even if low is disabled
                // too; its null check then ends the run.
                state = enableMultiRvHigh ? WaterfallState.HIGH_START : enableMultiRvMid ? WaterfallState.MED_START : WaterfallState.LOW_START;
                break;
            case HIGH_START:
                if (highSlot == null) {
                    state = WaterfallState.MED_START;
                    break;
                }
                if (highSlot.isReady()) {
                    resetStagger();
                    break;
                }
                state = WaterfallState.HIGH_REQUESTED;
                elapsedMs = 0;
                highSlot.loadMadu();
                break;
            case HIGH_REQUESTED:
                if (highSlot != null && highSlot.isReady()) {
                    resetStagger();
                    break;
                }
                if (elapsedMs >= requestTimeoutMs) {
                    state = WaterfallState.MED_START;
                }
                break;
            case MED_START:
                if (medSlot == null) {
                    state = WaterfallState.LOW_START;
                    break;
                }
                if (medSlot.isReady()) {
                    resetStagger();
                    break;
                }
                state = WaterfallState.MED_REQUESTED;
                elapsedMs = 0;
                medSlot.loadMadu();
                break;
            case MED_REQUESTED:
                if (medSlot != null && medSlot.isReady()) {
                    resetStagger();
                    break;
                }
                if (elapsedMs >= requestTimeoutMs) {
                    state = WaterfallState.LOW_START;
                }
                break;
            case LOW_START:
                if (lowSlot == null) {
                    resetStagger();
                    break;
                }
                if (lowSlot.isReady()) {
                    resetStagger();
                    break;
                }
                state = WaterfallState.LOW_REQUESTED;
                elapsedMs = 0;
                lowSlot.loadMadu();
                break;
            case LOW_REQUESTED:
                if (lowSlot != null && lowSlot.isReady()) {
                    resetStagger();
                    break;
                }
                if (elapsedMs >= requestTimeoutMs) {
                    resetStagger();
                }
                break;
            case IDLE:
            default:
                break;
        }
    }

}
