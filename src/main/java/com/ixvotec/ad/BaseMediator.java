/*
 * Contract shared by the ad-network adapters. MultiMediationManager holds one implementation and
 * forwards calls to it, so each adapter implements every method here.
 */
package com.ixvotec.ad;

public interface BaseMediator {
	void initialize();
	boolean isPlayingAd();

	String getIntADLoadFailedMessage();
	String getRewardADLoadFailedMessage();

	void RequestAds();
	void RequestInterstitial();
	void RequestRewardedVideo();
	void ShowDebugger();

	boolean hasInterstitial();
	boolean hasRewardedVideo();

	void showInterstitial(final String trigger, final String appEventType, final String appEventValue, final String appAdPage) ;
	void showRewardedVideo(final String trigger, final int appEventId, final int appEventType, final int appEventValue, final String appAdPage, final String appEventUserId, final String appEventExtra);
}
