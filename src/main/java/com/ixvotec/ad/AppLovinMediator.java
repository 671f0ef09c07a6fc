/*
 * Adapts the BaseMediator calls onto the ApplovinManager singleton, one forwarding call per
 * method. Only initialize hands ApplovinManager an activity. The show methods use the activity
 * only to reach the UI thread, so when AppActivity has none the ad request is dropped with no
 * callback and nothing reported.
 */
package com.ixvotec.ad;

import android.app.Activity;

import com.ixvotec.tile2.ui.AppActivity;

public class AppLovinMediator implements BaseMediator {
	/**
	 * Runs once, from MultiMediationManager when this mediator is chosen, with whatever activity
	 * AppActivity holds at that moment.
	 */
	public void initialize(){ ApplovinManager.getInstance().InitializeApplovin(AppActivity.getActivityRef()); }

	public void RequestAds(){ ApplovinManager.getInstance().RequestAds(); }

	public void RequestInterstitial(){ ApplovinManager.getInstance().RequestInterstitial(); }

	public void RequestRewardedVideo(){ ApplovinManager.getInstance().RequestRewardedVideo(); }

	public void ShowDebugger(){ ApplovinManager.getInstance().ShowDebugger(); }

	public String getIntADLoadFailedMessage(){ return ApplovinManager.getInstance().getIntADLoadFailedMessage(); }

	public String getRewardADLoadFailedMessage(){ return ApplovinManager.getInstance().getRewardADLoadFailedMessage(); }

	public boolean hasInterstitial(){ return ApplovinManager.getInstance().hasInterstitial(); }

	public boolean hasRewardedVideo(){ return ApplovinManager.getInstance().hasRewardedVideo(); }

	public boolean isPlayingAd(){
		return ApplovinManager.getInstance().isPlayingAd();
	}

	public void showInterstitial(final String trigger, final String appEventType, final String appEventValue, final String appAdPage){
		final Activity activity = AppActivity.getActivityRef();
		// A null activity means there is no UI thread to post to, so the call returns before
		// ApplovinManager is reached.
		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				ApplovinManager.getInstance().showInterstitial(trigger, appEventType, appEventValue, appAdPage);
			}
		});
	}

	/**
	 * ApplovinManager receives the seven arguments unchanged but not the activity, which is used
	 * only to call runOnUiThread.
	 */
	public void showRewardedVideo(final String trigger, final int appEventId, final int appEventType, final int appEventValue, final String appAdPage, final String appEventUserId, final String appEventExtra){
		final Activity activity = AppActivity.getActivityRef();
		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				ApplovinManager.getInstance().showRewardedVideo(trigger, appEventId, appEventType, appEventValue, appAdPage, appEventUserId, appEventExtra);
			}
		});
	}
}
