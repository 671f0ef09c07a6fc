/*
 * Declares what an ad mediation backend offers: setup from a weak reference to the activity,
 * requesting, checking and showing interstitial and rewarded ads, a debugger view, and
 * load-failure text.
 */
package com.alvolor.shared.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

public interface BaseMediator {
    void initialize(WeakReference<Activity> activityRef);
    void RequestInterstitial();
    void RequestRewardedVideo();
    void ShowDebugger();
    boolean hasInterstitial();
    boolean hasRewardedVideo();
    boolean isPlayingAd();
    void showInterstitial(String InSong, String GameplayStyle, String URLString, String InMusicIdNumber);
    void showRewardedVideo(String ReScreenName, int WalletGoldDelta, int WalletGemsDelta, int WalletTicketsDelta, String GameMode, String SongName, String MusicId);
    String getIntADLoadFailedMessage();
    String getRewardADLoadFailedMessage();
    /**
     * Mediators that don't override these two methods report an empty group name.
     */
    default String getInterstitialMediationGroupName(){
        return "";
    }
    default String getRewardedVideoMediationGroupName(){
        return "";
    }
}
