/*
 * Singleton that starts the AppLovin MAX SDK, configuring Amazon APS and the Facebook ads
 * data-processing options first. It holds the interstitial and rewarded ad units that the init
 * listener creates after a successful init. Until then, request, show and readiness calls return
 * false, a fixed message or nothing. InitializeApplovin hands an ApplovinSdkInitListener to the
 * SDK. Through the package-level static accessors, that listener clears initStarted, tracks
 * retries, reports the result through sendInitAnalytics and fills in the units. The manager is
 * also the MAX revenue listener and forwards each paid impression to Firebase Analytics and
 * Tenjin.
 */
package com.ixvotec.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.ui.AppActivity;
import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.tenjin.android.TenjinSDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplovinManager implements MaxAdRevenueListener {
	/**
	 * Created lazily by getInstance; the init listener also reads it directly when it registers
	 * the ad units.
	 */
	static ApplovinManager instance = null;
	/**
	 * True from the start of InitializeApplovin until the init callback arrives, so a second call
	 * made while one is pending returns early.
	 */
	private boolean initStarted = false;
	private ApplovinInterstitialMultiAdUnit interstitialUnit = null;
	private ApplovinRewardedMultiAdUnit rewardedUnit = null;
	private final String amazonAppId = "YOUR_AMAZON_APP_ID";
	/**
	 * Count of consecutive failed init callbacks. It sets the retry backoff in
	 * ApplovinSdkInitListener and is reset to 0 on success.
	 */
	private int initRetryCount = 0;

	public interface AppLovinInitializeListener {
		public void onApplovinInitialized(String message);
	}

	public ApplovinManager() {

	}

	/**
	 * These static accessors let the package-private init listener read and update this manager's
	 * private state.
	 */
	static ApplovinInterstitialMultiAdUnit getInterstitialUnit(ApplovinManager manager) {
		return manager.interstitialUnit;
	}

	static ApplovinRewardedMultiAdUnit getRewardedUnit(ApplovinManager manager) {
		return manager.rewardedUnit;
	}

	static int getInitRetryCount(ApplovinManager manager) {
		return manager.initRetryCount;
	}

	static void setInitStarted(ApplovinManager manager, boolean initStarted) {
		manager.initStarted = initStarted;
	}

	static void setInterstitialUnit(ApplovinManager manager, ApplovinInterstitialMultiAdUnit interstitialUnit) {
		manager.interstitialUnit = interstitialUnit;
	}

	static void setRewardedUnit(ApplovinManager manager, ApplovinRewardedMultiAdUnit rewardedUnit) {
		manager.rewardedUnit = rewardedUnit;
	}

	static void setInitRetryCount(ApplovinManager manager, int initRetryCount) {
		manager.initRetryCount = initRetryCount;
	}

	/**
	 * Double-checked creation: the outer null test skips the class lock once the instance exists,
	 * and the inner test stops two racing threads from each building one.
	 */
	static public ApplovinManager getInstance() {
		if (instance == null) {
			synchronized (ApplovinManager.class) {
				if (instance == null) {
					instance = new ApplovinManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Entry point the init listener uses to log an init outcome.
	 */
	static void reportInitResult(ApplovinManager manager, boolean success, String error, int errorcode, boolean isReinit) {
		manager.sendInitAnalytics(success, error, errorcode, isReinit);
	}

	/**
	 * Sends one LTV_Ad_Init event whose time_sec is the seconds since app start; for example, a
	 * start at 10000 ms and now at 12500 ms gives 2.5. If a put throws, the error is logged and
	 * the partly filled object is still sent.
	 */
	private void sendInitAnalytics(boolean isSuccess, String errorMessage,
			int errorCode, boolean isReinit) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("mediation", "AppLovin");
			json.put("success", isSuccess ? "true" : "false");
			json.put("error_message", errorMessage);
			json.put("error_code", errorCode);
			long initTimeMillis = System.currentTimeMillis()
					- GameApp.getAppStartTimeMillis();
			json.put("time_sec", (double) initTimeMillis / 1000);
			if (isReinit) {
				json.put("is_reinit", "true");
			} else {
				json.put("is_reinit", "false");
			}

		} catch (JSONException e) {
			KaErrorLog
					.getSharedInstance()
					.logExceptionStack(
							"Failed to create Json Object for Init ads logging.",
							"JsonString = "
									+ (json == null ? "" : json.toString()), e);
		}

		KaAnalyticsManager
				.sharedInstance()
				.LogPhoenixEvent("LTV_Ad_Init", json == null ? "" : json.toString());
	}

	public void InitializeApplovin(Activity activity) {

		// A call returns early while an earlier one still awaits its callback, or once the SDK is
		// already up, so repeated calls and retries don't start a second initialize.
		if (initStarted || AppLovinSdk.getInstance(activity).isInitialized()) {
			return;
		}
		initStarted = true;
		AdSettings.setDataProcessingOptions(new String[] {});

		
		AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
				.builder("YOUR_APPLOVIN_SDK_KEY") // sdkKey
				.setMediationProvider("max")
				.build();

		// Amazon SDK initialization
		AdRegistration.getInstance(amazonAppId, activity);
		AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0",
				"3.0" });
		AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

		// Success or failure is delivered to ApplovinSdkInitListener, which clears initStarted and
		// then either creates the ad units or schedules a retry.
		AppLovinSdk.getInstance(activity).initialize(initConfig,
				new ApplovinSdkInitListener(this, activity));
	}

	/**
	 * Both requests are silently skipped until the init listener has created the units.
	 */
	public void RequestAds() {
		RequestInterstitial();
		RequestRewardedVideo();
	}

	public void RequestInterstitial() {
		if (interstitialUnit == null) {
			return;
		}
		interstitialUnit.createInterstitialAd();
	}

	public void RequestRewardedVideo() {
		if (rewardedUnit == null) {
			return;
		}
		rewardedUnit.createRewardAd();
	}

	/**
	 * Used when the CMP consent feature flag is off; it sets the AppLovin privacy flags on the
	 * Cocos2d-x context.
	 */
	public void SetDefualtNoConsent() {
		AppLovinPrivacySettings.setHasUserConsent(true, Cocos2dxActivity.getContext());
		AppLovinPrivacySettings.setDoNotSell(false,Cocos2dxActivity.getContext());
		
		Log.d ("CMPDEBUG", "set default no");
	}

	public void ShowDebugger() {
		AppLovinSdk.getInstance(AppActivity.getActivityRef())
				.showMediationDebugger();
	}
	/**
	 * Returns a fixed text while the unit is null, otherwise the unit's own failure text; the
	 * rewarded variant below works the same way.
	 */
	public String getIntADLoadFailedMessage(){
		if(interstitialUnit==null){
			return "Multi Int Ad is not init";
		}
		return interstitialUnit.getIntLoadFailedMessage ();
	}
	public String getRewardADLoadFailedMessage(){
		if(rewardedUnit==null){
			return "Multi Reward Ad is not init";
		}
		return rewardedUnit.getRewardLoadFailedMessage();
	}

	public boolean hasInterstitial() {
		if (interstitialUnit != null) {
			return interstitialUnit.isAdReady();
		} else {
			return false;
		}
	}

	public boolean hasRewardedVideo() {
		if (rewardedUnit != null) {
			return rewardedUnit.isRewardAdReady();
		} else {
			return false;
		}
	}
	/**
	 * OR of both units' playing state; false when neither unit exists yet.
	 */
	public boolean isPlayingAd(){
		boolean isReady = false;
		if (interstitialUnit != null) {
			isReady |= interstitialUnit.isPlayingAd();
		}
		if (rewardedUnit != null) {
			isReady |= rewardedUnit.isPlayingAd();
		}
		return isReady;
	}

	/**
	 * MAX calls this for each paid impression of any ad that has this manager as its revenue
	 * listener. The revenue goes out as a Firebase ad_impression event with the currency fixed to
	 * USD, and the ad is also passed to Tenjin.
	 */
	@Override
	public void onAdRevenuePaid(@NonNull final MaxAd ad) {
		double revenue = ad.getRevenue();

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppActivity.getActivityRef());
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
		params.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName());
		params.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getLabel());
		params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());
		params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
		params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
		firebaseAnalytics.logEvent("ad_impression", params);
		
		TenjinSDK instance = TenjinSDK.getInstance(Cocos2dxActivity.getContext(), "YOUR_TENJIN_API_KEY");
		instance.eventAdImpressionAppLovin(ad);
	}

	/**
	 * The show is dropped with no signal while the unit is null; hasInterstitial reports whether
	 * an ad is ready.
	 */
	public void showInterstitial(String apphasDeleted, String apphasCheated,
			String isSkipTutorial, String source) {
		if (interstitialUnit != null) {
			interstitialUnit.showInterstitial(apphasDeleted, apphasCheated,
					isSkipTutorial, source);
		}
	}

	public void showRewardedVideo(String apphasDeleted, int coinSpned,
			int gemSpend, int ticketSpend, String amount, String gameMode,
			String source) {
		if (rewardedUnit != null) {
			rewardedUnit.showRewardedVideo(apphasDeleted, coinSpned, gemSpend,
					ticketSpend, amount, gameMode, source);
		}
	}
}
