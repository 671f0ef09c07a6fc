/*
 * Routes ad calls from the game to one ad network chosen at startup. The singleton's constructor
 * picks AppLovinMediator when NativeUtil.isEnableMax() is true and AdMobMediator otherwise, then
 * initializes it. Each public method forwards to that mediator. The Request methods skip the call
 * when no mediator is set, while the remaining methods call it directly.
 */
package com.ixvotec.ad;

import android.util.Log;

import com.ixvotec.util.NativeUtil;

public class MultiMediationManager {
	private BaseMediator mediator = null;

	// ---- singleton implementation -------
	private static volatile MultiMediationManager instance = null;
	/**
	 * The mediator is chosen and initialized during the first getInstance call, so the first
	 * caller triggers the ad SDK setup.
	 */
	private MultiMediationManager() {
		initializeADManager();
	}

	/**
	 * The volatile field plus the second null check inside the lock ensure that racing threads
	 * create only one instance.
	 */
	public static MultiMediationManager getInstance() {
		if (instance ==  null) {
			synchronized (MultiMediationManager.class) {
				if (instance ==  null) {
					instance =  new MultiMediationManager();
				}
			}
		}
		return instance;
	}

	public void RequestAds(){
		Log.d("MultiMed", "RequestAds:");
		if(mediator != null) mediator.RequestAds();
	}

	public void RequestInterstitial(){
		if(mediator != null) mediator.RequestInterstitial();
	}

	public void RequestRewardedVideo(){
		if(mediator != null) mediator.RequestRewardedVideo();
	}

	public void ShowDebugger(){ mediator.ShowDebugger();  }
	public String getIntADLoadFailedMessage(){ return mediator.getIntADLoadFailedMessage(); }
	public String getRewardADLoadFailedMessage(){ return mediator.getRewardADLoadFailedMessage(); }
	public boolean hasInterstitial(){ return mediator.hasInterstitial(); }
	public boolean hasRewardedVideo(){ return mediator.hasRewardedVideo(); }

	/**
	 * The null check makes repeat calls no-ops, so the network choice stays fixed once made, even
	 * if isEnableMax later returns a different value.
	 */
	public void initializeADManager(){
		if( mediator == null ) {
			boolean geoApplovin = NativeUtil.isEnableMax();
			Log.d("MultiMed", "geoApplovin:" + geoApplovin);
			if (!geoApplovin)
				mediator = new AdMobMediator();
			else
				mediator = new AppLovinMediator();

			mediator.initialize();
		}
	}

	/**
	 * Compares the exact class, so true only when the AppLovin adapter was selected.
	 */
	public boolean isAppLovinMed(){
		return (mediator.getClass() == AppLovinMediator.class);
	}

	public boolean isPlayingAd(){
		return mediator.isPlayingAd();
	}

	public void showInterstitial(final String trigger, final String appEventType, final String appEventValue, final String appAdPage){
		mediator.showInterstitial(trigger, appEventType, appEventValue, appAdPage);
	}

	public void showRewardedVideo(final String trigger, final int appEventId, final int appEventType, final int appEventValue, final String appAdPage, final String appEventUserId, final String appEventExtra){
		mediator.showRewardedVideo(trigger, appEventId, appEventType, appEventValue, appAdPage, appEventUserId, appEventExtra);
	}
}
