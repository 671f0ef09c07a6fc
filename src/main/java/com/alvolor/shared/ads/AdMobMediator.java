/*
 * Adapts the shared ad-mediation interface to Google ads by forwarding every call, arguments
 * unchanged, to the single GoogleAdManager instance. The class holds no state of its own. Load
 * status, showing state and failure messages all come from that manager, so callers can use it
 * like any other BaseMediator.
 */
package com.alvolor.shared.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AdMobMediator implements BaseMediator{
    @Override
    public void RequestInterstitial() {
        GoogleAdManager.getInstance().RequestInterstitial();
    }

    @Override
    public void RequestRewardedVideo() {
        GoogleAdManager.getInstance().RequestRewardedVideo();
    }

    /**
     * Forwards to the manager's ShowDebuger method, whose spelling differs from this method's
     * name.
     */
    @Override
    public void ShowDebugger() {
        GoogleAdManager.getInstance().ShowDebuger();
    }

    @Override
    public String getIntADLoadFailedMessage() {
        return GoogleAdManager.getInstance().getIntLoadFailedMessage();
    }

    @Override
    public String getInterstitialMediationGroupName() {
        return GoogleAdManager.getInstance().getInterstitialMediationGroupName();
    }

    /**
     * Maps to the manager's rewarded-video message, getRVLoadFailedMessage, rather than a method
     * of the same name.
     */
    @Override
    public String getRewardADLoadFailedMessage() {
        return GoogleAdManager.getInstance().getRVLoadFailedMessage();
    }

    @Override
    public String getRewardedVideoMediationGroupName() {
        return GoogleAdManager.getInstance().getRewardedVideoMediationGroupName();
    }

    @Override
    public boolean hasInterstitial() {
        return GoogleAdManager.getInstance().hasInterstitial();
    }

    @Override
    public boolean hasRewardedVideo() {
        return GoogleAdManager.getInstance().hasRewardedVideo();
    }

    /**
     * Passes the weak activity reference through as is, so this adapter itself never keeps the
     * activity alive.
     */
    @Override
    public void initialize(WeakReference<Activity> activity) {
        GoogleAdManager.getInstance().InitializeGoogleAdManager(activity);
    }

    @Override
    public boolean isPlayingAd() {
        return GoogleAdManager.getInstance().isPlayingAd();
    }

    @Override
    public void showInterstitial(String source, String gameMode, String songName, String musicId) {
        GoogleAdManager.getInstance().showInterstitial(source, gameMode, songName, musicId);
    }

    /**
     * All seven arguments, including reward amount, currency type and reward ID, pass through in
     * the same order.
     */
    @Override
    public void showRewardedVideo(String source, int rewardedAmount, int currencyType, int rewardedID, String gameMode, String songName, String musicId) {
        GoogleAdManager.getInstance().showRewardedVideo(source, rewardedAmount, currencyType, rewardedID, gameMode, songName, musicId);
    }
}
