/*
 * Wraps one LevelPlay rewarded ad unit. Each load builds a fresh LevelPlayRewardedAd, with a bid
 * floor if one is given, and counts the attempt against a retry limit. The slot is the SDK
 * listener, so load, display, reward and close events update its flags and are passed on to a
 * SlotListener. show() stores reward and source metadata that the display callbacks later log as
 * an LTV_Ad_Video event. The native side hears of loads directly, and of each ad ending through
 * nativeOnAdHidden on the GL thread, with whether the reward callback fired.
 */
package com.alvolor.shared.ads.levelplay;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.shared.ads.KaAdsConfig;
import com.alvolor.shared.ads.KaAdsUtil;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexEngine;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * One rewarded slot instance mapped to a single ad unit.
 *
 * Handles bidding retry and tracking per ad unit.
 */
public class LevelPlayRewardedSlot implements LevelPlayRewardedAdListener {
    private final LevelPlaySlotKind kind;
    private final String adUnitId;
    private final SlotListener listener;

    private LevelPlayRewardedAd rewardedAd;

    /**
     * True when the loaded network is in the configured rough fallback list, as checked on load,
     * or as overridden by the flag passed to show(); tracking then tags the event "Rough |
     * <kind>".
     */
    private boolean fallbackNetwork;

    /**
     * Counts loadWithBidFloorCpm calls since the last reset; canRetryLoad compares it with
     * maxTries, which every setter clamps to at least 1.
     */
    private int loadAttempts;
    private int maxTries = 1;
    /**
     * Info from the last load, display or info-change callback; it is null until the first load
     * succeeds, and revenue then reads as 0.
     */
    private LevelPlayAdInfo loadedInfo;
    private String loadFailedReason = "";
    /**
     * requesting blocks overlapping loads and is cleared by either load callback; playing runs
     * from display until close or display failure.
     */
    private boolean requesting;
    private boolean playing;

    // Set when the reward callback fires; reported to native when the ad is hidden.
    private boolean rewarded;

    // Reward and source metadata used by tracking.
    private int coinReward;
    private int gemReward;
    private int ticketReward;

    /**
     * Values logged if an event fires before show() sets them; the literal "null" strings are what
     * tracking receives.
     */
    private String source = "";
    /**
     * Number of ads closed on this slot; it is incremented before the success event, so the first
     * close logs count 1.
     */
    private int adCount;
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";

    /**
     * Callbacks to the owning orchestrator; each is called after the slot has updated its own
     * flags, so the listener sees the new ready, requesting and CPM values.
     */
    public interface SlotListener {
        void onSlotLoaded(LevelPlayRewardedSlot slot);
        void onSlotLoadFailed(LevelPlayRewardedSlot slot);
        void onSlotClosed(LevelPlayRewardedSlot slot);
        void onSlotDisplayFailed(LevelPlayRewardedSlot slot);
    }

    public LevelPlayRewardedSlot(LevelPlaySlotKind kind, String adUnitId, SlotListener listener) {
        this.kind = kind;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Builds a flat key/value list through LevelPlayManager.appendParam and sends it as
     * LTV_Ad_Video. Network and value come from loadedInfo or are left blank. error_string is
     * added only for "fail", and the gain/spend pairs only for "success". Each signed reward is
     * split in two, so coinReward -50 logs coin_gain 0 and coin_spend 50.
     */
    private void logEvent(String state, String errorString) {
        ArrayList<String> params = new ArrayList<>();
        BiConsumer<String, Object> p = (k, v) -> LevelPlayManager.appendParam(params, k, v);

        p.accept("waterfall_type", getWaterfallType());
        p.accept("ad_unit_id", adUnitId);
        // True only for the MADU kinds; post-bid slots and SINGLE report false.
        p.accept("multi_ad_status", !(kind.isPostBid() || kind == LevelPlaySlotKind.SINGLE));
        p.accept("multi_ad_fallback", fallbackNetwork ? "Rough | " + kind : "");

        if (loadedInfo != null) {
            p.accept("network", loadedInfo.getAdNetwork());
            p.accept("value", (float) getRevenueCpmUsd());
        } else {
            p.accept("network", "");
            p.accept("value", "");
        }

        p.accept("state", state);
        if ("fail".equals(state)) {
            p.accept("error_string", errorString);
        }

        p.accept("source", source);
        p.accept("count", adCount);

        if ("success".equals(state)) {
            p.accept("coin_gain", coinReward > 0 ? coinReward : 0);
            p.accept("coin_spend", coinReward < 0 ? -coinReward : 0);
            p.accept("gem_gain", gemReward > 0 ? gemReward : 0);
            p.accept("gem_spend", gemReward < 0 ? -gemReward : 0);
            p.accept("ticket_gain", ticketReward > 0 ? ticketReward : 0);
            p.accept("ticket_spend", ticketReward < 0 ? -ticketReward : 0);
        }

        p.accept("game_mode", gameMode);
        p.accept("song_name", songName);
        p.accept("music_id", musicId);

        KaAdsUtil.nativeLogPhoenixEventByArray("LTV_Ad_Video", params.toArray(new String[0]));
    }

    /**
     * Maps the kind to its tracking label; PB3, for example, gives "postbid_3".
     */
    private String getWaterfallType() {
        switch (kind) {
            case MADU_HIGH: return "high";
            case MADU_MED: return "med";
            case MADU_LOW: return "low";
            case SINGLE: return "notMultiAd";
            default:
                if (kind.isPostBid()) {
                    return "postbid_" + kind.postBidIndexOneBased();
                }
                return "notMultiAd";
        }
    }

    /**
     * Splits the comma-separated config list and compares each entry exactly with the network
     * name; entries are not trimmed, so one with a space beside its comma does not match.
     */
    private boolean isRoughFallbackNetwork(String networkName) {
        if (networkName == null) {
            return false;
        }
        String[] roughList = KaAdsConfig.getRoughFallbackRV().split(",");
        for (String item : roughList) {
            if (item.compareTo(networkName) == 0) {
                return true;
            }
        }
        return false;
    }

    public LevelPlaySlotKind getKind() {
        return kind;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public boolean isReady() {
        // Reads the field once so the null check and isAdReady use the same instance even if a
        // reload replaces it.
        LevelPlayRewardedAd ad = rewardedAd;
        return ad != null && ad.isAdReady();
    }

    public boolean isPlayingAd() {
        return playing;
    }

    public double getRevenueCpmUsd() {
        // With no load yet the slot counts as CPM 0 in every comparison; a loaded revenue of 0.012
        // gives 12.0.
        if (loadedInfo == null) {
            return 0.0;
        }
        // loadedInfo.getRevenue() is in USD per impression; convert to CPM (x1000).
        return loadedInfo.getRevenue() * 1000.0;
    }

    public LevelPlayAdInfo getLoadedInfo() {
        return loadedInfo;
    }

    public String getLoadFailedMessage() {
        // A pending request takes precedence over an older failure reason; "unknown" is returned
        // when nothing has failed yet or the last load succeeded.
        if (requesting) {
            return "Ad is requesting";
        }
        if (!loadFailedReason.isEmpty()) {
            return loadFailedReason;
        }
        return "unknown";
    }

    public boolean getIsFallbackNetwork() {
        return fallbackNetwork;
    }

    public boolean canRetryLoad() {
        // With the default maxTries of 1, this is false once a single attempt has been made.
        return loadAttempts < maxTries;
    }

    public void setMaxTries(int maxTries) {
        this.maxTries = Math.max(1, maxTries);
    }

    public void resetLoadAttempts() {
        loadAttempts = 0;
    }

    /**
     * Reload using floor price from a dependency slot.
     * The winner's CPM becomes the bid floor for the dependent slot,
     * multiplied by the margin.
     */
    public void reloadFromDependencyCpm(double dependencyWinnerCpmUsd, float margin, int tries) {
        loadAttempts = 0;
        maxTries = Math.max(1, tries);
        // A dependency CPM of 10.0 with margin 1.2 gives a floor of 12.0; a dependency CPM of 0
        // gives a floor of 0, which loadWithBidFloorCpm treats as no floor.
        double bidFloorCpm = dependencyWinnerCpmUsd * margin;
        loadWithBidFloorCpm(bidFloorCpm);
    }

    /**
     * Initial MADU load without a bid floor.
     */
    public void loadMadu() {
        // -1 selects the floor-less constructor, because only positive floors are applied.
        loadWithBidFloorCpm(-1);
    }

    public void loadWithBidFloorCpm(double bidFloorCpm) {
        // Returns without counting an attempt while a request is in flight. Otherwise it counts
        // the attempt and detaches the old ad's listener so late callbacks from that ad cannot
        // reach this slot. The listener is attached before loadAd so the result of this load is
        // delivered here.
        if (requesting) {
            return;
        }
        requesting = true;
        loadAttempts++;

        // Recreate the ad object to avoid stale instances.
        if (rewardedAd != null) {
            rewardedAd.setListener(null);
            rewardedAd = null;
        }

        if (bidFloorCpm > 0) {
            LevelPlayRewardedAd.Config config = new LevelPlayRewardedAd.Config.Builder()
                    .setBidFloor(bidFloorCpm)
                    .build();
            rewardedAd = new LevelPlayRewardedAd(adUnitId, config);
        } else {
            rewardedAd = new LevelPlayRewardedAd(adUnitId);
        }

        rewardedAd.setImpressionDataListener(LevelPlayManager.impressionDataListener("rewarded"));
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    public void show(String source,
                     int coinReward,
                     int gemReward,
                     int ticketReward,
                     String gameMode,
                     String songName,
                     String musicId,
                     boolean isFallbackNetwork) {
        // Stores the tracking metadata and clears rewarded first, so a previous ad's reward cannot
        // carry into this ad's hidden report; the flag passed in replaces the fallback state
        // computed on load.
        this.source = source;
        this.coinReward = coinReward;
        this.gemReward = gemReward;
        this.ticketReward = ticketReward;
        this.gameMode = gameMode;
        this.songName = songName;
        this.musicId = musicId;
        this.rewarded = false;
        this.fallbackNetwork = isFallbackNetwork;

        Activity activity = AppActivity.getActivityRef();
        // Without a ready ad or a current activity, the engine is told on its GL thread that the
        // ad ended unrewarded, so it does not wait for callbacks that will not come.
        if (rewardedAd == null || !rewardedAd.isAdReady() || activity == null) {
            NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(false));
            return;
        }

        rewardedAd.showAd(activity);
    }

    @Override
    public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
        // Clears requesting first so the listener can start another load of this slot. The network
        // is then checked against the rough list, and native and the listener are notified.
        requesting = false;
        loadedInfo = adInfo;
        loadFailedReason = "";
        fallbackNetwork = isRoughFallbackNetwork(adInfo.getAdNetwork());

        KaAdsUtil.nativeOnRVLoaded();
        if (listener != null) {
            listener.onSlotLoaded(this);
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
        requesting = false;
        // This text is what getLoadFailedMessage reports; whether to retry is left to the listener
        // through canRetryLoad.
        loadFailedReason = "No fill, code:" + error.getErrorCode() + " msg:" + error.getErrorMessage();
        Log.d("LevelPlayRvSlot", kind + " load failed: " + loadFailedReason);

        if (listener != null) {
            listener.onSlotLoadFailed(this);
        }
    }

    @Override
    public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
        playing = true;
        // Takes the displayed ad's info so the attempt event logs the network and CPM of the ad
        // actually shown.
        loadedInfo = adInfo;
        logEvent("attempt", "");
    }

    @Override
    public void onAdDisplayFailed(@NonNull LevelPlayAdError error, @Nullable LevelPlayAdInfo adInfo) {
        playing = false;
        logEvent("fail", error.getErrorMessage());
        // Passes the current rewarded flag, which show() reset to false, before the listener
        // reacts.
        NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(rewarded));
        if (listener != null) {
            listener.onSlotDisplayFailed(this);
        }
    }

    @Override
    public void onAdInfoChanged(@NonNull LevelPlayAdInfo adInfo) {
        loadedInfo = adInfo;
    }

    @Override
    public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
        // Logs success with the reward split and passes on rewarded as set by onAdRewarded so far;
        // if the reward callback has not arrived by now, false is reported.
        playing = false;
        adCount++;
        KaAdsUtil.nativeResetIntTimer(true);
        logEvent("success", "");
        NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(rewarded));
        if (listener != null) {
            listener.onSlotClosed(this);
        }
    }

    @Override
    public void onAdRewarded(@NonNull LevelPlayReward levelPlayReward, @NonNull LevelPlayAdInfo adInfo) {
        // Only records the flag; the amounts logged come from the show() arguments, not from
        // levelPlayReward.
        rewarded = true;
    }

    @Override
    public void onAdClicked(@NonNull LevelPlayAdInfo adInfo) {
        // no-op
    }
}
