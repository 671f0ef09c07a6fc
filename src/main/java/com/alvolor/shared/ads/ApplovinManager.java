/*
 * Starts the AppLovin MAX SDK once and then serves one interstitial unit and one rewarded unit to
 * callers. InitializeApplovin stores the activity reference, refreshes consent, registers the
 * Amazon bidder and starts the SDK. Its completion callback either builds both ad units or
 * schedules a delayed retry of itself. Until that callback succeeds, both unit fields stay null,
 * so the request, query and show methods do nothing or return a default. The singleton passes
 * itself to each unit as the listener argument, and onAdRevenuePaid forwards each paid impression
 * to Firebase Analytics and KaTenjin.
 */
package com.alvolor.shared.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvolor.shared.analytics.KaTenjin;
import com.alvolor.shared.consent.KaConsentManager;
import com.alvolor.shared.error.KaError;

import java.lang.ref.WeakReference;

public class ApplovinManager  implements MaxAdRevenueListener {
    private final String amazonAppKey = "YOUR_AMAZON_APP_KEY";
    /**
     * Static and shared by every caller. Each InitializeApplovin call replaces it, and the retry,
     * the debugger and revenue logging reuse it; the debugger, revenue logging and
     * InitializeApplovin itself return early once the referenced activity has been collected.
     */
    private static WeakReference activityRef = new WeakReference(null);
    /**
     * Set while an SDK initialization is pending so that repeated InitializeApplovin calls do not
     * start a second one. Both branches of the init callback clear it.
     */
    private boolean initInProgress = false;
    /**
     * Counts consecutive failed init callbacks. It sets the retry delay and makes the next success
     * report count as a re-init.
     */
    private int initRetryCount = 0;

    //interstitial ad unit
    private ApplovinInterstitialMultiAdUnit interstitialAdUnit = null;

    //rewarded video unit
    private ApplovinRewardedMultiAdUnit rewardedAdUnit = null;

    //volatile single instance initialization with double lock
    volatile static ApplovinManager instance;
    /**
     * Double-checked locking: because the field is volatile, the unlocked first check sees a fully
     * built instance. The second check inside the lock stops two threads that both saw null from
     * creating two managers.
     */
    public static ApplovinManager getInstance() {
        if (instance == null) {
            synchronized (ApplovinManager.class) {
                if (instance == null) {
                    instance = new ApplovinManager();
                }
            }
        }
        return instance;
    }


    public static void disableCreativeDebugger(Application app) {
        AppLovinSdk.getInstance(app).getSettings().setCreativeDebuggerEnabled(false);
    }

    /**
     * Sends one LTV_Ad_Init event as key=value strings. Booleans become True/False and a null
     * error message is sent as an empty value.
     */
    private void logInitEvent(boolean success, String error_message, int error_code, boolean is_reinit) {
        KaAdsUtil.nativeLogPhoenixEventByArray("LTV_Ad_Init", new String[]{
                "mediation=AppLovin",
                "success=" + (success ? "True":"False"),
                "error_message=" + (error_message==null ?"":error_message),
                "error_code=" + error_code,
                "is_reinit=" + (is_reinit ? "True":"False")
        });
    }

    private boolean hasActivity() {
        return activityRef.get() != null;
    }

    public void InitializeApplovin(final WeakReference<Activity> weakActivity)
    {
        // Stored before the null check, so a later retry or revenue callback sees the newest
        // reference even when this call returns early.
        activityRef = weakActivity;

        if (!hasActivity()) {
            KaError.log("Admob initialization failed", "Activity weak reference is null");
            return;
        }

        final Activity activity = (Activity) activityRef.get();
        final Application app = activity.getApplication();

        //update consent data
        KaConsentManager.updateCCPAConsent();
        KaConsentManager.updateCOPPAConsent();
        KaConsentManager.updateLGPDConsent();

        Log.d("MultiMed", "InitializeApplovin");
        // Only a call made while no init is pending and the SDK is not yet initialized does the
        // setup below; any other call just refreshes the consent data above.
        if (!initInProgress && !AppLovinSdk.getInstance(activity).isInitialized()) {
            initInProgress = true;
            AdSettings.setDataProcessingOptions(new String[] {});

            //To initialize an AppLovin SDK instance with a custom initialization configuration
            AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY")
                .setMediationProvider( "max" )
                .build();

            //amazon sdk
            AdRegistration.getInstance(amazonAppKey, activity);
            String[] version_array = {"1.0", "2.0", "3.0"};
            AdRegistration.setMRAIDSupportedVersions(version_array);
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

            //To initialize an AppLovin SDK instance with a custom initialization configuration
            AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    // AppLovin SDK is initialized, start loading ads
                    if (AppLovinSdk.getInstance(activity).isInitialized()) {
                        // Read before the counter is reset, so a success that follows at least one
                        // failed attempt is reported with is_reinit True.
                        final boolean is_reinit = initRetryCount > 0;

                        initRetryCount = 0;
                        initInProgress = false;

                        //report init log
                        logInitEvent(true, "", 0, is_reinit);

                        // The null checks mean a unit is built and given its listeners only once,
                        // even if this callback runs again after a later initialization.
                        if (interstitialAdUnit == null) {
                            interstitialAdUnit = new ApplovinInterstitialMultiAdUnit();
                            interstitialAdUnit.createIntAdListener(app, instance);
                        }

                        if (rewardedAdUnit == null) {
                            rewardedAdUnit = new ApplovinRewardedMultiAdUnit();
                            rewardedAdUnit.createRewardAdListener(app, instance);
                        }

                        // Native code is told only after both units exist, so requests it makes in
                        // response do not hit the null guards.
                        KaAdsUtil.nativeOnInitialized();
                    }
                    else {
                        final boolean is_reinit = initRetryCount > 0;

                        initRetryCount++;
                        initInProgress = false;

                        // retry with exponentially growing delay, capped at 64 seconds
                        long mills = (long)Math.pow(2.0, Math.min(6, initRetryCount)) * 1000;

                        // A no-argument Handler posts to the looper of the thread running this
                        // callback. The retry passes activityRef, so it uses whichever reference
                        // was stored most recently.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InitializeApplovin(activityRef);
                            }
                        }, mills);

                        // is_reinit here reflects only the attempts made before this one, so the
                        // first failure is logged as False.
                        logInitEvent(false, "sdk init failed", 1, is_reinit);
                    }
                }
            });

        }
    }

    /**
     * Ignored until the init callback has created the unit, so calls made earlier are dropped
     * rather than queued.
     */
    public void RequestInterstitial()
    {
        if(interstitialAdUnit==null)
            return;

        interstitialAdUnit.createInterstitialAd();
    }

    public void RequestRewardedVideo()
    {
        if(rewardedAdUnit==null)
            return;

        rewardedAdUnit.createRewardAd();
    }

    public void ShowDebugger() {
        if(!hasActivity())
            return;

        AppLovinSdk.getInstance((Context) activityRef.get()).showMediationDebugger();
    }

    /**
     * Before init, a fixed text is returned so callers always get a non-null message.
     */
    public String getIntADLoadFailedMessage() {
        if (interstitialAdUnit==null)
            return "Multi Int Ad is not init";

        return interstitialAdUnit.getIntLoadFailedMessage();
    }

    public String getRewardADLoadFailedMessage() {
        if (rewardedAdUnit==null)
            return "Multi Reward Ad is not init";

        return rewardedAdUnit.getRewardLoadFailedMessage();
    }

    public boolean hasInterstitial() {
        boolean is_ready = false;

        if(interstitialAdUnit!=null)
        {
            is_ready = interstitialAdUnit.isAdReady();
        }

        return is_ready;
    }

    public boolean hasRewardedVideo() {
        boolean is_ready = false;

        if(rewardedAdUnit!=null)
        {
            is_ready = rewardedAdUnit.isRewardAdReady();
        }

        return is_ready;
    }

    /**
     * The non-short-circuit | queries both units. The result is true if either unit reports an ad
     * on screen.
     */
    public boolean isPlayingAd()
    {
        boolean return_value = false;

        if(interstitialAdUnit!=null)
        {
            return_value = return_value | interstitialAdUnit.isPlayingAd();
        }

        if(rewardedAdUnit!=null)
        {
            return_value = return_value | rewardedAdUnit.isPlayingAd();
        }

        return return_value;
    }

    /**
     * Each paid impression is logged as a Firebase ad_impression with revenue in USD and is then
     * passed to KaTenjin. Nothing is logged once the activity has been collected, because the
     * Firebase instance is obtained from that activity.
     */
    @Override
    public void onAdRevenuePaid(@NonNull final MaxAd ad)
    {
        if(!hasActivity())
            return;

        double revenue = ad.getRevenue();

        // Firebase code
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance((Context) activityRef.get());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
        params.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName());
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getLabel());
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());
        params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
        KaTenjin.logAdImpressionAppLovin(ad);
    }

    public void showInterstitial(String source, String gameMode, String songName, String musicId)
    {
        if(interstitialAdUnit!=null)
        {
            interstitialAdUnit.showInterstitial(source, gameMode, songName, musicId);
        }
    }

    public void showRewardedVideo(String source, int coinAmount, int gemAmount, int ticketAmount, String gameMode, String songName, String musicId)
    {
        if(rewardedAdUnit!=null)
        {
            rewardedAdUnit.showRewardedVideo(source, coinAmount, gemAmount, ticketAmount, gameMode, songName, musicId);
        }
    }


    public interface AppLovinInitializeListener {
        public void onApplovinInitialized(final String version);
    }
}
