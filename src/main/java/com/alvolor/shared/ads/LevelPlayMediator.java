/*
 * Implements BaseMediator for LevelPlay by forwarding every call, with its arguments unchanged, to
 * the LevelPlayManager singleton, which it fetches through getInstance() on each call. The class
 * keeps no fields, so readiness, playing state and load-failure messages all come from the
 * manager. Any number of mediator instances therefore share that one state.
 */
package com.alvolor.shared.ads;

import android.app.Activity;

import com.alvolor.shared.ads.levelplay.LevelPlayManager;

import java.lang.ref.WeakReference;

public class LevelPlayMediator implements BaseMediator {
    @Override
    public void initialize(WeakReference<Activity> activityRef) {
        // The weak reference is passed on as it is, so the manager sees the same Activity lifetime
        // that the caller gave.
        LevelPlayManager.getInstance().initialize(activityRef);
    }

    @Override
    public void RequestInterstitial() {
        LevelPlayManager.getInstance().requestInterstitial();
    }

    @Override
    public void RequestRewardedVideo() {
        LevelPlayManager.getInstance().requestRewardedVideo();
    }

    @Override
    public void ShowDebugger() {
        LevelPlayManager.getInstance().showDebugger();
    }

    @Override
    public String getIntADLoadFailedMessage() {
        return LevelPlayManager.getInstance().getIntLoadFailedMessage();
    }

    @Override
    public String getRewardADLoadFailedMessage() {
        return LevelPlayManager.getInstance().getRewardLoadFailedMessage();
    }

    @Override
    public boolean hasInterstitial() {
        return LevelPlayManager.getInstance().hasInterstitial();
    }

    @Override
    public boolean hasRewardedVideo() {
        return LevelPlayManager.getInstance().hasRewardedVideo();
    }

    @Override
    public boolean isPlayingAd() {
        return LevelPlayManager.getInstance().isPlayingAd();
    }

    @Override
    public void showInterstitial(String source, String gameMode, String songName, String musicId) {
        LevelPlayManager.getInstance().showInterstitial(source, gameMode, songName, musicId);
    }

    @Override
    public void showRewardedVideo(String source, int count, int adValue, int excludeAdValue,
                                  String gameMode, String songName, String musicId) {
        // Parameters are passed by position in the same order, so reordering either signature
        // would silently swap the int or String values.
        LevelPlayManager.getInstance().showRewardedVideo(
                source, count, adValue, excludeAdValue, gameMode, songName, musicId);
    }
}
