/*
 * Static front for ad operations that forwards each call to one BaseMediator, chosen the first
 * time initialize runs. setActivity must run before initialize; otherwise initialize logs an error
 * and leaves the mediator unset. Until a mediator exists, queries return an empty string or false,
 * and request and debugger calls do nothing. Show calls report the ad as hidden at once through
 * KaAdsUtil. The configuration calls only store values in KaAdsConfig and need no mediator.
 */
package com.alvolor.shared.ads;

import android.app.Activity;
import android.util.Log;

import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.error.KaError;

import java.lang.ref.WeakReference;

public class KaAdsManager
{


	/**
	 * Raw weak reference to the current activity. It starts empty, so initialize fails until
	 * setActivity supplies an activity.
	 */
	private static WeakReference activityRef = new WeakReference(null);
	/**
	 * Assigned only inside initialize while still null, so once chosen it stays the same for the
	 * life of the process.
	 */
	private static BaseMediator  mediator;

	static BaseMediator getMediator()
	{
		return mediator;
	}

	/** @return the interstitial AD load failure message */
	public static String getIntADLoadFailedMessage()
	{
		if (mediator != null)
		{
			return mediator.getIntADLoadFailedMessage();
		}
		return "";
	}

	public static String getInterstitialMediationGroupName()
	{
		if (mediator != null)
		{
			return mediator.getInterstitialMediationGroupName();
		}
		return "";
	}


	/** @return the rewarded video load failure message */
	public static String getRewardADLoadFailedMessage()
	{
		if (mediator != null)
		{
			return mediator.getRewardADLoadFailedMessage();
		}
		return "";
	}

	public static String getRewardedVideoMediationGroupName()
	{
		if (mediator != null)
		{
			return mediator.getRewardedVideoMediationGroupName();
		}
		return "";
	}

	/** @return if or if not to have interstitial loaded */
	public static boolean hasInterstitial()
	{
		return mediator != null && mediator.hasInterstitial();
	}

	/** @return if or if not to have rewarded video loaded */
	public static boolean hasRewardedVideo()
	{
		return mediator != null && mediator.hasRewardedVideo();
	}

	public static void initialize()
	{

	  if (activityRef.get() == null)
		{
			KaError.log("KaAdsManager initialization failed", "Activity weak reference is null");
			return;
		}

		// The mediator is picked only once; later initialize calls reuse it and pass it the
		// current activity reference again.
		if (mediator == null)
		{
			// Selection: LevelPlay when KaConsentManager enables it. Otherwise LevelPlay when the
			// CMP geo list applies and EU Google is not active, else AdMob. Example:
			// EnableLevelPlay false, in the geo list and EU Google active gives AdMob.
			if (KaConsentManager.isEnableLevelPlay())
			{
				Log.d("KaAdsManager", "[GEO][ADS] Selected LevelPlayMediator. Reason: EnableLevelPlay=true.");
				mediator = new LevelPlayMediator();
			}
			else
			{
				boolean euGoogle = KaConsentManager.IsEUGoogleActive();
				if (KaConsentManager.IsInCMPGeoList() && !euGoogle)
				{
					Log.d("KaAdsManager", "[GEO][ADS] Selected LevelPlayMediator. Reason: EnableLevelPlay=false, InCMPGeoList=true, EUGoogleActive=false (EU fallback).");
					mediator = new LevelPlayMediator();
				}
				else
				{
					Log.d("KaAdsManager", "[GEO][ADS] Selected AdMobMediator. Reason: EnableLevelPlay=false, EUGoogleActive=" + KaConsentManager.IsEUGoogleActive());
					mediator = new AdMobMediator();
				}
			}
		}

		// Runs on every successful initialize call, including repeats, using the reference as it
		// stands now.
		mediator.initialize(activityRef);
	}

	/** @return if or if not the current app is playing an ad */
	public static boolean isPlayingAd()
	{
		return mediator != null && mediator.isPlayingAd();
	}

	/** request for an interstitial video load */
	public static void requestInterstitial()
	{
		if (mediator != null)
		{
			mediator.RequestInterstitial();
		}
	}

	/** request for a rewarded video load */
	public static void requestRewardedVideo()
	{
		if (mediator != null)
		{
			mediator.RequestRewardedVideo();
		}
	}

	/** Sets the current activity being used */
	public static void setActivity(Activity activity)
	{
		// Replaces the reference object, so show calls and later initialize calls use the newest
		// activity.
		activityRef = new WeakReference(activity);
	}
	/**
	 * Copies each argument into KaAdsConfig, with lowPreloadRAM widened from int to float. Nothing
	 * here touches the mediator, so this can run before initialize.
	 */
	public static void setConfig(boolean enableMultiInt, boolean enableMultiIntHigh, boolean enableMultiIntMid, boolean enableMultiIntLow, boolean enableMultiRV, boolean enableMultiRVHigh, boolean enableMultiRVMid, boolean enableMultiRVLow, boolean enableStaggeredInt, boolean enableStaggeredRV, float requestIntTimeout, float requestRVTimeout, String roughFallbackInt, String roughFallbackRV, boolean enablePreload, float preloadTimeout, int preloadNumInt, int preloadNumRV, int preloadNumLowEndInt, int preloadNumLowEndRV, int lowPreloadRAM)
	{
		KaAdsConfig.setEnableMultiInt(enableMultiInt);
		KaAdsConfig.setEnableMultiIntHigh(enableMultiIntHigh);
		KaAdsConfig.setEnableMultiIntMid(enableMultiIntMid);
		KaAdsConfig.setEnableMultiIntLow(enableMultiIntLow);
		KaAdsConfig.setEnableMultiRV(enableMultiRV);
		KaAdsConfig.setEnableMultiRVHigh(enableMultiRVHigh);
		KaAdsConfig.setEnableMultiRVMid(enableMultiRVMid);
		KaAdsConfig.setEnableMultiRVLow(enableMultiRVLow);
		KaAdsConfig.setEnableStaggeredInt(enableStaggeredInt);
		KaAdsConfig.setEnableStaggeredRV(enableStaggeredRV);
		KaAdsConfig.setRequestIntTimeout(requestIntTimeout);
		KaAdsConfig.setRequestRVTimeout(requestRVTimeout);
		KaAdsConfig.setRoughFallbackInt(roughFallbackInt);
		KaAdsConfig.setRoughFallbackRV(roughFallbackRV);
		KaAdsConfig.setEnablePreload(enablePreload);
		KaAdsConfig.setPreloadTimeout(preloadTimeout);
		KaAdsConfig.setPreloadNumInt(preloadNumInt);
		KaAdsConfig.setPreloadNumRV(preloadNumRV);
		KaAdsConfig.setPreloadNumLowEndInt(preloadNumLowEndInt);
		KaAdsConfig.setPreloadNumLowEndRV(preloadNumLowEndRV);
		KaAdsConfig.setLowPreloadRAM(lowPreloadRAM);
	}
	/**
	 * Forwards the six comma-separated strings unchanged; parsing and the five-slot limit are
	 * handled in KaAdsConfig.setPostBidConfig.
	 */
	public static void setPostBidConfig(String intEnabledValues, String intMarginValues, String intMaxTriesValues, String rvEnabledValues, String rvMarginValues, String rvMaxTriesValues)
	{
		KaAdsConfig.setPostBidConfig(intEnabledValues, intMarginValues, intMaxTriesValues, rvEnabledValues, rvMarginValues, rvMaxTriesValues);
	}
	/** shows debugging dialog if applicable */
	public static void showDebugger()
	{
		if (mediator != null)
		{
			mediator.ShowDebugger();
		}
	}

	/** Attempts to show Interstitial */
	public static void showInterstitial(String placementName, String groupName1, String groupName2, String groupName3)
	{
		// Without a mediator or a live activity, the native side is told straight away that the ad
		// was hidden. The argument is true here and false in showRewardedVideo.
		if (mediator == null || activityRef.get() == null)
		{
			KaAdsUtil.nativeOnAdHidden(true);
			return;
		}

		((Activity) (activityRef.get())).runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Posted to the activity's UI thread. getMediator is read when the Runnable
					// runs, not when it is posted.
					getMediator().showInterstitial(placementName, groupName1, groupName2, groupName3);
				}
			}
		);
	}

	/** Attempts to show rewarded video */
	public static void showRewardedVideo(String placementName, int userRewardAmount, int userRewardMultiplier, int userRewardLimit, String groupName1, String groupName2, String groupName3)
	{
		if (mediator == null || activityRef.get() == null)
		{
			KaAdsUtil.nativeOnAdHidden(false);
			return;
		}

		((Activity) (activityRef.get())).runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// The reward amount, multiplier and limit pass through unchanged; the mediator
					// decides how to use them.
					getMediator().showRewardedVideo(placementName, userRewardAmount, userRewardMultiplier, userRewardLimit, groupName1, groupName2, groupName3);
				}
			}
		);
	}
}
