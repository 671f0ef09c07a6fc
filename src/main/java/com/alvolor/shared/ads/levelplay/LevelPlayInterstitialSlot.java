package com.alvolor.shared.ads.levelplay;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.shared.ads.KaAdsConfig;
import com.alvolor.shared.ads.KaAdsUtil;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexEngine;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * A single LevelPlay interstitial ad slot. Owns one {@link LevelPlayInterstitialAd} at a time,
 * recreated on each load.
 *
 * <p>Showing is driven externally via {@link #show(String, String, String, String, boolean)}.
 * Each slot tracks its own shown count; whether to load again after a failure is decided by
 * the caller via {@link #canRetryLoad()}.
 */
public class LevelPlayInterstitialSlot implements LevelPlayInterstitialAdListener {
    private static final String TAG = "LevelPlayIntSlot";

    /** Callback from slot to its owner. */
    public interface SlotListener {
        /** Load succeeded — the ad is now ready to show. */
        void onSlotLoaded(LevelPlayInterstitialSlot slot);

        /** Load failed. The caller decides whether to retry via {@link #canRetryLoad()}. */
        void onSlotLoadFailed(LevelPlayInterstitialSlot slot);

        /** Ad was shown and closed. */
        void onSlotClosed(LevelPlayInterstitialSlot slot);

        /** Ad failed to display. */
        void onSlotDisplayFailed(LevelPlayInterstitialSlot slot);
    }

    private final LevelPlaySlotKind kind;
    private final String adUnitId;
    private final SlotListener listener;

    private LevelPlayInterstitialAd ad;
    private LevelPlayAdInfo adInfo;

    private boolean requesting;
    private boolean playingAd;
    private boolean fallbackNetwork;
    private String loadFailedMessage = "";
    private int loadAttempts;
    private int maxTries = 1;
    /**
     * -1 means no floor. loadWithBidFloorCpm treats any value of zero or below the same way.
     */
    private double bidFloorCpm = -1;

    // Current show reporting metadata, set at show() time.
    private String source = "";
    /**
     * These default to the literal string "null", unlike source, which defaults to empty.
     */
    private String gameMode = "null";
    private String songName = "null";
    private String musicId = "null";

    // Times this slot's ad was closed after being shown.
    private int shownCount;

    public LevelPlayInterstitialSlot(LevelPlaySlotKind kind, String adUnitId, SlotListener listener) {
        this.kind = kind;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** MADU: load without a bid floor. */
    public void loadMadu() {
        loadWithBidFloorCpm(-1);
    }

    /** UB: reload with a bid floor of the dependency's CPM times the given factor. */
    public void reloadFromDependencyCpm(double dependencyShowCpm, float ubToAdUnitFactor, int maxTries) {
        // Resets the counter first, so this reload counts as attempt 1 of the new maxTries.
        this.loadAttempts = 0;
        this.maxTries = Math.max(1, maxTries);
        // For example, a dependency CPM of 10.0 with a factor of 1.2 gives a floor of 12.0. A
        // result of zero or below loads with no floor.
        double floor = dependencyShowCpm * ubToAdUnitFactor;
        loadWithBidFloorCpm(floor);
    }

    /** Clears the retry counter so failures can retry again. */
    public void resetLoadAttempts() {
        loadAttempts = 0;
    }

    public void setMaxTries(int maxTries) {
        this.maxTries = Math.max(1, maxTries);
    }

    public void loadWithBidFloorCpm(double bidFloorCpm) {
        // Calls made while a request is in flight are dropped entirely: the floor is not stored
        // and no attempt is counted.
        if (requesting) return;
        requesting = true;
        this.bidFloorCpm = bidFloorCpm;
        // Counted before loading, so canRetryLoad already reflects this attempt when the failure
        // callback runs.
        loadAttempts++;
        if (ad != null) {
            // Detaches the previous ad so its late callbacks no longer reach this slot's state.
            ad.setListener(null);
            ad = null;
        }
        if (bidFloorCpm > 0) {
            LevelPlayInterstitialAd.Config config = new LevelPlayInterstitialAd.Config.Builder()
                    .setBidFloor(bidFloorCpm)
                    .build();
            ad = new LevelPlayInterstitialAd(adUnitId, config);
        } else {
            ad = new LevelPlayInterstitialAd(adUnitId);
        }
        ad.setImpressionDataListener(LevelPlayManager.impressionDataListener("interstitial"));
        ad.setListener(this);
        // requesting stays true until onAdLoaded or onAdLoadFailed clears it.
        ad.loadAd();
    }

    /**
     * Whether this failed slot should retry loading. Callers use this to decide reloads.
     */
    public boolean canRetryLoad() {
        // With maxTries 3, retries are allowed after the first and second failures but not after
        // the third.
        return loadAttempts < maxTries;
    }

    /** Shows the ad if it is ready; otherwise reports the ad as hidden right away. */
    public void show(String source, String gameMode, String songName, String musicId, boolean fallbackNetwork) {
        // Reporting metadata is stored even when the ad turns out not to be ready.
        this.source = source;
        this.gameMode = gameMode;
        this.songName = songName;
        this.musicId = musicId;
        this.fallbackNetwork = fallbackNetwork;
        Activity activity = AppActivity.getActivityRef();
        if (ad != null && ad.isAdReady() && activity != null) {
            ad.showAd(activity);
        } else {
            // Reports the ad as hidden at once, on the engine's thread. No event is logged and
            // shownCount is unchanged.
            NorvanexEngine.runOnGLThread(() -> KaAdsUtil.nativeOnAdHidden(true));
        }
    }

    public boolean isReady() {
        return ad != null && ad.isAdReady();
    }

    public boolean isRequesting() {
        return requesting;
    }

    public boolean isPlayingAd() {
        return playingAd;
    }

    @Nullable
    public LevelPlayAdInfo getLoadedInfo() {
        return adInfo;
    }

    /**
     * CPM in USD (revenue * 1000) for this slot's loaded ad.
     */
    public double getRevenueCpmUsd() {
        if (adInfo == null) return 0;
        // Revenue is per impression. For example, 0.0025 USD gives a CPM of 2.5.
        return adInfo.getRevenue() * 1000;
    }

    public LevelPlaySlotKind getKind() {
        return kind;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean getIsFallbackNetwork() {
        return fallbackNetwork;
    }

    public String getLoadFailedMessage() {
        // An in-flight request takes precedence over a failure message left from an earlier load.
        if (requesting) {
            return "Ad is requesting";
        }
        if (!loadFailedMessage.isEmpty()) {
            return loadFailedMessage;
        }
        return "unknown";
    }

    /** Logs an LTV_Ad_Interstitial event; state is "attempt", "success" (closed) or "fail" (display failed). */
    private void logAdEvent(String state, String errorString) {
        ArrayList<String> paramList = new ArrayList<>();
        BiConsumer<String, Object> append = (key, value) -> LevelPlayManager.appendParam(paramList, key, value);
        append.accept("waterfall_type", getWaterfallType());
        append.accept("ad_unit_id", adUnitId);
        // True only for kinds that are neither post-bid nor SINGLE.
        append.accept("multi_ad_status", !kind.isPostBid() && kind != LevelPlaySlotKind.SINGLE);
        append.accept("multi_ad_fallback", fallbackNetwork ? "Rough | " + kind + "=" + (adInfo != null ? adInfo.getAdNetwork() : "") : "");
        if (adInfo != null) {
            append.accept("network", adInfo.getAdNetwork());
            append.accept("value", (float)getRevenueCpmUsd());
        }
        else {
            append.accept("network", "");
            // Empty strings keep the same keys present when no ad info exists.
            append.accept("value", "");
        }
        append.accept("state", state);
        if ("fail".equals(state)) append.accept("error_string", errorString);
        append.accept("source", source);
        // On "success" this already includes the current close, because onAdClosed increments it
        // before logging.
        append.accept("count", shownCount);
        append.accept("game_mode", gameMode);
        append.accept("song_name", songName);
        append.accept("music_id", musicId);
        KaAdsUtil.nativeLogPhoenixEventByArray("LTV_Ad_Interstitial", paramList.toArray(new String[0]));
    }

    private boolean isInRoughFallback(String network) {
        if (network == null) return false;
        // The config is a comma-separated list matched exactly and case-sensitively with no
        // trimming, so " a" does not match "a".
        String[] alwaysFallbackNetwork = KaAdsConfig.getRoughFallbackInt().split(",");
        for (String nw : alwaysFallbackNetwork) {
            if (nw.compareTo(network) == 0) {
                return true;
            }
        }
        return false;
    }

    private String getWaterfallType() {
        switch (kind) {
            case MADU_HIGH: return "high";
            case MADU_MED: return "med";
            case MADU_LOW: return "low";
            case PB1:
            case PB2:
            case PB3:
            case PB4:
            case PB5:
                return "postbid_" + kind.postBidIndexOneBased();
            default:
                return "notMultiAd";
        }
    }

    @Override
    public void onAdLoaded(@NonNull LevelPlayAdInfo info) {
        requesting = false;
        adInfo = info;
        loadFailedMessage = "";
        // Recomputed on every load, then overwritten by the value the caller passes to show().
        fallbackNetwork = isInRoughFallback(info.getAdNetwork());
        if (listener != null) {
            listener.onSlotLoaded(this);
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
        requesting = false;
        // The message is kept until the next successful load clears it.
        loadFailedMessage = "No fill, code:" + error.getErrorCode() + " msg:" + error.getErrorMessage();
        Log.d(TAG, kind + " load failed: " + loadFailedMessage);
        if (listener != null) {
            listener.onSlotLoadFailed(this);
        }
    }

    @Override
    public void onAdDisplayed(@NonNull LevelPlayAdInfo info) {
        // Replaced with the display info so logged network and value describe the ad actually
        // shown.
        adInfo = info;
        playingAd = true;
        logAdEvent("attempt", "");
    }

    @Override
    public void onAdDisplayFailed(@NonNull LevelPlayAdError error, @Nullable LevelPlayAdInfo info) {
        // A display failure does not increment shownCount.
        playingAd = false;
        logAdEvent("fail", error.getErrorMessage());
        if (listener != null) {
            listener.onSlotDisplayFailed(this);
        }
    }

    @Override
    public void onAdInfoChanged(@NonNull LevelPlayAdInfo info) {
        adInfo = info;
    }

    @Override
    public void onAdClicked(@NonNull LevelPlayAdInfo info) {}

    @Override
    public void onAdClosed(@NonNull LevelPlayAdInfo info) {
        playingAd = false;
        // Incremented before logging so the success event's count includes this show.
        shownCount++;
        KaAdsUtil.nativeResetIntTimer(false);
        logAdEvent("success", "");
        if (listener != null) {
            listener.onSlotClosed(this);
        }
    }
}
