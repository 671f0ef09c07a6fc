/*
 * Handles the AppLovin SDK init result for ApplovinManager. Success, confirmed with isInitialized,
 * resets the retry state and reports. It then sets consent through Google CMP or the manager's
 * defaults according to a feature flag, creates each missing ad unit and notifies the game.
 * Failure increments the retry count, clears initStarted and schedules ApplovinInitRetryTask with
 * backoff.
 */
package com.ixvotec.ad;

import android.app.Activity;
import android.os.Handler;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.ixvotec.util.NativeUtil;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.helpers.GoogleCMPManager;

class ApplovinSdkInitListener implements AppLovinSdk.SdkInitializationListener {
	final ApplovinManager owner;
	final Activity activity;
	ApplovinSdkInitListener(ApplovinManager parent, Activity activity){
		this.owner = parent;
		this.activity = activity;
	}
	@Override
	public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
		if(AppLovinSdk.getInstance(activity).isInitialized()){
			// Read before the reset so the report shows whether earlier attempts had failed.
			boolean isReinit = ApplovinManager.getInitRetryCount(owner) > 0;
			ApplovinManager.setInitRetryCount(owner,0);
			ApplovinManager.setInitStarted(owner,false);
			ApplovinManager.reportInitResult(owner,true,"",0, isReinit);
			boolean cmpAdEnabled = FlightHelper.getFlightValue("EnableFeatures", "EnableCMPConsent", "value", false);
			if(cmpAdEnabled){
				GoogleCMPManager instance = GoogleCMPManager.getInstance ();
				instance.InitConsent ();
				instance.setCountryCode (configuration.getCountryCode ());
				instance.getConsent (false);
			}else {
				owner.SetDefualtNoConsent();
			}
			
			// Units are created only when missing, so a repeated success keeps the existing units.
			if(ApplovinManager.getInterstitialUnit(owner)==null){
				ApplovinManager.setInterstitialUnit(owner,new ApplovinInterstitialMultiAdUnit());
				ApplovinManager.getInterstitialUnit(owner).createIntAdListener(ApplovinManager.instance);
			}
	  		if(ApplovinManager.getRewardedUnit(owner)==null){
				ApplovinManager.setRewardedUnit(owner, new ApplovinRewardedMultiAdUnit () );
				ApplovinManager.getRewardedUnit(owner).createRewardAdListener(ApplovinManager.instance);
			}
			NativeUtil.onAdsSDKInitialized();
		}else{
			boolean isReinit = ApplovinManager.getInitRetryCount(owner) > 0;
			ApplovinManager.setInitRetryCount(owner,ApplovinManager.getInitRetryCount(owner)+1);
			ApplovinManager.setInitStarted(owner,false);
			// 1000 × 2^min(6, count) ms: 2 s after the first failure, then 4 s and 8 s, up to 64
			// s.
			long timeTolive=1000 *(long)Math.pow(2.0d, Math.min(6, ApplovinManager.getInitRetryCount(owner)));
			// initStarted is already false, so the retried InitializeApplovin can proceed.
			new Handler().postDelayed(new ApplovinInitRetryTask(this),timeTolive);
			ApplovinManager.reportInitResult(owner,false,"sdk init failed", 1, isReinit);
		}
		
	}
}
