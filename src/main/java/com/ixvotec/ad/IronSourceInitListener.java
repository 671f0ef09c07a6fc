package com.ixvotec.ad;

import android.app.Activity;
import android.os.Handler;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.helpers.GoogleCMPManager;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;

/**
 * LevelPlay initialization listener with re-init support
 */
class IronSourceInitListener implements LevelPlayInitListener {
    /**
     * The same activity is reused for every retry scheduled from a failure.
     */
    final IronSourceManager manager;
    final Activity activity;

    IronSourceInitListener(IronSourceManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onInitFailed(LevelPlayInitError error) {
        // Check if this is a re-init (we had previous failures) before incrementing
        boolean isReInit = IronSourceManager.getInitFailCount(manager) > 0;

        // Increment fail count and reset state
        IronSourceManager.setInitFailCount(manager, IronSourceManager.getInitFailCount(manager) + 1);
        IronSourceManager.setInitialized(manager, false);
        // Clearing initializing lets the delayed InitializeIronSource pass its guard; otherwise
        // the retry would return at once.
        IronSourceManager.setInitializing(manager, false);

        // Schedule retry with exponential backoff: 2, 4, 8, 16, 32, 64 seconds (capped at 64s)
        long delayMs = (long) (1000 * Math.pow(2, Math.min(6, IronSourceManager.getInitFailCount(manager))));
        // The delay uses the count after incrementing: 1st failure 2 s, 2nd 4 s, 6th and later 64
        // s, and retries never stop. The no-argument Handler posts to the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.InitializeIronSource(activity);
            }
        }, delayMs);

        // Log failure
        System.currentTimeMillis();
        GameApp.getAppStartTimeMillis();
        // isReInit was read before the increment, so the first failure logs false.
        IronSourceManager.logInitResult(manager, false, error.getErrorMessage(), error.getErrorCode(), isReInit);
    }

    @Override
    public void onInitSuccess(LevelPlayConfiguration configuration) {
        // Check if this is a re-init (we had previous failures)
        boolean isReInit = IronSourceManager.getInitFailCount(manager) > 0;

        // Reset fail count and set initialized state
        IronSourceManager.setInitFailCount(manager, 0);
        IronSourceManager.setInitialized(manager, true);
        // Set before RequestAds below, so the pending request passes its initialized check instead
        // of setting the flag again.
        IronSourceManager.setInitializing(manager, false);

        // Notify native that ads SDK initialized
        NativeUtil.onAdsSDKInitialized();

        // Handle CMP consent
        if (FlightHelper.getFlightValue("EnableFeatures", "EnableCMPConsent", "value", false)) {
            GoogleCMPManager googleCMPManager = GoogleCMPManager.getInstance();
            googleCMPManager.InitConsent();
            googleCMPManager.getConsent(false);
        } else {
            manager.SetDefualtNoConsent();
        }

        // Log success
        IronSourceManager.logInitResult(manager, true, "", 0, isReInit);

        // Initialize ad units
        if (manager.interstitialAdUnit == null) {
            // Units are created here even if no request was made, so later RequestAds calls reuse
            // them.
            manager.interstitialAdUnit = new IronSourceInterstitialMultiAdUnit();
            manager.interstitialAdUnit.createIntAdListener();
        }
        if (manager.rewardAdUnit == null) {
            manager.rewardAdUnit = new IronSourceRewardMultiAdUnit();
            manager.rewardAdUnit.createRewardAdListener();
        }

        // Request pending ads
        if (IronSourceManager.isRequestPending(manager)) {
            manager.RequestAds();
            IronSourceManager.setRequestPending(manager, false);
        }
    }
}
