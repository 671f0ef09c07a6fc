/*
 * Adapts the BaseMediator calls onto the GoogleAdManager singleton, taking the current activity
 * from AppActivity where the manager needs one. The three Request methods are empty, so calls
 * routed through them have no effect with this mediator. Both show methods post to the UI thread
 * and are dropped silently when no activity is available.
 */
package com.ixvotec.ad;

import android.app.Activity;

import com.ixvotec.tile2.ui.AppActivity;

public class AdMobMediator implements BaseMediator {


	public void RequestAds(){
	}

	public void RequestInterstitial(){
	}

	public void RequestRewardedVideo(){
	}


	public void ShowDebugger(){ GoogleAdManager.getInstance().ShowDebuger(AppActivity.getActivityRef());  }

	public String getIntADLoadFailedMessage(){ return GoogleAdManager.getInstance().getIntLoadFailedMessage(); }
	public String getRewardADLoadFailedMessage(){ return GoogleAdManager.getInstance().getRVLoadFailedMessage(); }
	public boolean hasInterstitial(){ return GoogleAdManager.getInstance().hasInterstitial(); }
	public boolean hasRewardedVideo(){ return GoogleAdManager.getInstance().hasRewardedVideo(); }

	/**
	 * Hands the current activity reference to GoogleAdManager for its consent-aware setup.
	 */
	public void initialize() {
		GoogleAdManager.getInstance().InitlizeGoogleAdManagerWithCMP(AppActivity.getActivityRef());
	}

	public boolean isPlayingAd(){
		return GoogleAdManager.getInstance().isPlayingAd();
	}

	/**
	 * The activity is captured once before posting, so the runnable shows the interstitial on that
	 * same activity even if AppActivity's reference changes before it runs.
	 */
	public void showInterstitial(final String trigger, final String appEventType, final String appEventValue, final String appAdPage){
		final Activity activity = AppActivity.getActivityRef();
		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				GoogleAdManager.getInstance().showInterstitial(activity, trigger, appEventType, appEventValue, appAdPage);
			}
		});
	}

	/**
	 * Same pattern as showInterstitial: read the activity, return early on null, then call
	 * GoogleAdManager on the UI thread with every argument passed through unchanged.
	 */
	public void showRewardedVideo(final String trigger, final int appEventId, final int appEventType, final int appEventValue, final String appAdPage, final String appEventUserId, final String appEventExtra){
		final Activity activity = AppActivity.getActivityRef();
		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				GoogleAdManager.getInstance().showRewardedVideo(activity, trigger, appEventId, appEventType, appEventValue, appAdPage, appEventUserId, appEventExtra);
			}
		});
	}
}
