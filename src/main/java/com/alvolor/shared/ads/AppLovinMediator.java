/*
 * Adapts the shared ad-mediation interface to AppLovin MAX by forwarding each overridden call,
 * arguments unchanged, to the single ApplovinManager instance. It keeps no state, so readiness,
 * playing state and load-failure text all reflect that manager.
 */
package com.alvolor.shared.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AppLovinMediator implements BaseMediator {
    @Override
    public void RequestInterstitial() {
        ApplovinManager.getInstance().RequestInterstitial();
    }

    @Override
    public void RequestRewardedVideo() {
        ApplovinManager.getInstance().RequestRewardedVideo();
    }

    @Override
    public void ShowDebugger() {
        ApplovinManager.getInstance().ShowDebugger();
    }

    @Override
    public String getIntADLoadFailedMessage() {
        return ApplovinManager.getInstance().getIntADLoadFailedMessage();
    }

    @Override
    public String getRewardADLoadFailedMessage() {
        return ApplovinManager.getInstance().getRewardADLoadFailedMessage();
    }

    @Override
    public boolean hasInterstitial() {
        return ApplovinManager.getInstance().hasInterstitial();
    }

    @Override
    public boolean hasRewardedVideo() {
        return ApplovinManager.getInstance().hasRewardedVideo();
    }

    /**
     * Initialization maps to InitializeApplovin. The weak activity reference is handed over as is,
     * so this adapter holds no strong reference to the activity.
     */
    @Override
    public void initialize(WeakReference<Activity> activity) {
        ApplovinManager.getInstance().InitializeApplovin(activity);
    }

    @Override
    public boolean isPlayingAd() {
        return ApplovinManager.getInstance().isPlayingAd();
    }

    /**
     * The analytics context strings pass straight through, and whether an ad is ready is not
     * checked here.
     */
    @Override
    public void showInterstitial(String source, String gameMode, String songName, String musicId) {
        ApplovinManager.getInstance().showInterstitial(source, gameMode, songName, musicId);
    }

    /**
     * The reward arguments pass through unchanged and in the same order.
     */
    @Override
    public void showRewardedVideo(String source, int rewardedAmount, int currencyType, int rewardedID, String gameMode, String songName, String musicId) {
        ApplovinManager.getInstance().showRewardedVideo(source, rewardedAmount, currencyType, rewardedID, gameMode, songName, musicId);
    }
}
