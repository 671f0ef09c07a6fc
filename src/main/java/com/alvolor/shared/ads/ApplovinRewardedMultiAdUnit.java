/*
 * Manages rewarded ads across up to three tiered ad units (high, med, low) or one non-tiered unit;
 * the constructor reads KaAdsConfig to decide which are used. createRewardAdListener must run
 * first, to build and register one ApplovinRewardedHandler for each enabled unit. createRewardAd
 * then loads them either all at once or, when staggered, through a state machine ticked on the
 * main looper that tries each tier in turn until one loads or times out. At show time the loaded
 * handlers are compared and the chosen one plays the ad. The handler fields, the handlers list and
 * the request state are shared by all these paths.
 */
package com.alvolor.shared.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdRevenueListener;

import java.util.ArrayList;
import java.util.List;

public class ApplovinRewardedMultiAdUnit {
    /**
     * Ad unit ids passed to initAd; the three tier keys are used only in multi mode, and
     * rewardNoMultiAdKey only when multi mode is off.
     */
    public static final String rewardHighAdKey = "YOUR_REWARD_HIGH_AD_UNIT_ID";
    public static final String rewardMedAdKey = "YOUR_REWARD_MED_AD_UNIT_ID";
    public static final String rewardLowAdKey = "YOUR_REWARD_LOW_AD_UNIT_ID";
    public static final String rewardNoMultiAdKey = "YOUR_REWARD_NO_MULTI_AD_UNIT_ID";
    /**
     * These flags stay false unless the config enables multi mode, so with multi mode off only the
     * non-tiered handler is ever created or requested.
     */
    private boolean enableHigh = false;
    private boolean enableMed = false;
    private boolean enableLow = false;
    private boolean enableMulti = false;
    private boolean enableStaggered = false;
    /**
     * Request timeout in milliseconds, compared against requestTimer; it keeps 5000 when multi
     * mode is off, where the state machine is never started.
     */
    private int requestTimeoutMs = 5000;

    /**
     * Handlers in creation order high, med, low, or only the non-tiered one; selectBestHandler
     * walks this order, so on equal revenue the earlier tier wins.
     */
    private List handlers = new ArrayList<ApplovinRewardedHandler>();

    /**
     * Set once by createUpdate so that only one ticker runnable is ever posted.
     */
    private boolean updateStarted = false;
    /**
     * True while a staggered cascade is running; updateRequestState does nothing while it is
     * false.
     */
    private boolean requestActive = false;
    private Handler mainHandler;
    private Runnable updateRunnable;

    private ApplovinRewardedHandler highHandler = null;
    private ApplovinRewardedHandler medHandler = null;
    private ApplovinRewardedHandler lowHandler = null;
    private ApplovinRewardedHandler noMultiHandler = null;

    /**
     * Each tier has a START state, where the request is issued on the next tick, and a REQUESTED
     * state, where it waits for a load or the timeout.
     */
    public enum ERV_REQUEST_STATE {
        STATE_RV_IDLE,
        STATE_RV_START_REQUEST,
        STATE_RV_HIGH_REQUEST_START,
        STATE_RV_HIGH_REQUESTED,
        STATE_RV_MED_REQUEST_START,
        STATE_RV_MED_REQUESTED,
        STATE_RV_LOW_REQUEST_START,
        STATE_RV_LOW_REQUESTED
    }

    /**
     * Identifies which handler an ad came from; NONE means no handler had a loaded ad.
     */
    public enum ESHOW_REWARD_AD_UNIT {
        NONE,
        REWARD_LOW,
        REWARD_MED,
        REWARD_HIGH,
        REWARD_NO_MULTI
    }

    private ERV_REQUEST_STATE requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
    /**
     * Accumulates elapsed milliseconds despite being a float; it is reset whenever a tier request
     * is issued, so each tier gets its own full timeout.
     */
    private float requestTimer = 0;

    /**
     * Result of selectBestHandler: the tier to show and whether the chosen ad came from a fallback
     * network.
     */
    class SelectedAd {
        boolean fallback = false;
        ESHOW_REWARD_AD_UNIT adUnit = ESHOW_REWARD_AD_UNIT.NONE;
    }

    public ApplovinRewardedMultiAdUnit() {

        this.enableMulti = KaAdsConfig.isEnableMultiRV();
        if (this.enableMulti) {
            this.enableHigh = KaAdsConfig.isEnableMultiRVHigh();
            this.enableMed = KaAdsConfig.isEnableMultiRVMid();
            this.enableLow = KaAdsConfig.isEnableMultiRVLow();
            this.enableStaggered = KaAdsConfig.isEnableStaggeredRV();
            // The config timeout is in seconds, e.g. 2.5 becomes 2500 ms; the int cast drops any
            // fraction of a millisecond.
            this.requestTimeoutMs = (int) (KaAdsConfig.getRequestRVTimeout() * 1000.0f);
        }
    }

    // Picks a fallback-network ad if one is loaded, otherwise the loaded ad with the highest revenue.
    private SelectedAd selectBestHandler() {
        ApplovinRewardedHandler targetHandler = null;
        SelectedAd selectedAd = new SelectedAd();
        // Any loaded fallback-network ad ends the scan at once, even if a later handler holds a
        // higher-revenue ad.
        for (Object object : handlers) {
            ApplovinRewardedHandler temp = (ApplovinRewardedHandler)object;
            boolean tempIsHasAD = temp.hasRewardedVideo();
            if(!tempIsHasAD){
                continue;
            }
            boolean tempIsFallback = temp.getIsFallbackNetwork();
            if(tempIsFallback){
                targetHandler = temp;
                selectedAd.fallback = true;
                break;
            }else if(targetHandler!= null){
                // Revenues are compared only when both handlers report ad info; otherwise the
                // current target is kept. Example: high loaded at 0.01 and med at 0.02 selects
                // med, and a low at 0.02 after that does not replace med because the test is
                // strictly greater.
                if(targetHandler.getLoadedAdInfo() != null && temp.getLoadedAdInfo() != null){
                    boolean targetIsMeta = targetHandler.getIsFallbackNetwork();
                     Log.d("MultiAdUnit", " temp:"+tempIsFallback+ " revenue:" +temp.getLoadedAdInfo().getRevenue()
                    + " \ntargetIsMeta:"+targetIsMeta+" revenue:" +targetHandler.getLoadedAdInfo().getRevenue());
                    if (temp.getLoadedAdInfo().getRevenue() > targetHandler.getLoadedAdInfo().getRevenue()) {
                        targetHandler = temp;
                    }
                }
            }else{
                // The first loaded non-fallback handler becomes the starting candidate.
                targetHandler = temp;
            }
        }

        if(targetHandler != null) {
            if (targetHandler == lowHandler) {
                selectedAd.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_LOW;
            } else if (targetHandler == medHandler) {
                selectedAd.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_MED;
            } else if (targetHandler == highHandler) {
                selectedAd.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_HIGH;
            } else if (targetHandler == noMultiHandler) {
                selectedAd.adUnit = ESHOW_REWARD_AD_UNIT.REWARD_NO_MULTI;
                selectedAd.fallback = false;
            }
        }

        // If no handler has a loaded ad, adUnit stays NONE.
        Log.d("MultiAdUnit", "curReAdUnit:"+selectedAd.adUnit.toString());
        return selectedAd;
    }

    // Staggered requests: high, then med, then low, each moving on after the request timeout.
    private void updateRequestState(float fTimeSinceLastFrame)
    {
        if(requestActive)
        {
            // The timer grows on every tick in every state, but only the REQUESTED states read it;
            // each state change takes effect on the following tick, about 20 ms later.
            requestTimer +=fTimeSinceLastFrame;
            Log.d("MultiAdUnit", "RV fRequestTimer:"+requestTimer);
            switch (requestState) {

                // Starts the cascade at the first enabled tier; if none is enabled the machine
                // drops straight to IDLE and stops.
                case STATE_RV_START_REQUEST:
                    Log.d("MultiAdUnit", "STATE_RV_START_REQUEST fRequestTimer:"+requestTimer);
                    if (this.enableHigh) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_HIGH_REQUEST_START;
                    } else if (this.enableMed) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;
                    } else if (this.enableLow) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;
                    } else {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    break;

                case STATE_RV_MED_REQUEST_START:
                    Log.d("MultiAdUnit", "STATE_RV_MED_REQUEST_START fRequestTimer:"+requestTimer);
                    // A missing handler skips the tier, an already loaded ad ends the cascade
                    // since one ready ad is enough, and otherwise the request is sent and the
                    // timer restarted.
                    if (this.medHandler == null) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;

                    } else if (this.medHandler.hasRewardedVideo()) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;

                    } else {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUESTED;
                        this.requestTimer = 0;
                        this.medHandler.requestAd();
                    }
                    break;

                case STATE_RV_MED_REQUESTED:
                    if (this.medHandler == null) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;

                    } else if (this.medHandler.hasRewardedVideo()) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;

                    } else if (this.requestTimer >= this.requestTimeoutMs) {
                        this.requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;
                    }
                    break;

                    // Same pattern as med: high is the first tier tried, and a missing handler or
                    // a timeout falls through to med.
                    case STATE_RV_HIGH_REQUEST_START:
                        Log.d("MultiAdUnit", "STATE_RV_HIGH_REQUEST_START fRequestTimer:"+requestTimer);
                        if (this.highHandler == null) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;

                        } else if (this.highHandler.hasRewardedVideo()) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;

                        } else {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_HIGH_REQUESTED;
                            this.requestTimer = 0;
                            this.highHandler.requestAd();
                        }
                        break;

                    case STATE_RV_HIGH_REQUESTED:
                        if (this.highHandler == null) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;

                        } else if (this.highHandler.hasRewardedVideo()) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                        } else if (this.requestTimer >= this.requestTimeoutMs) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;
                        }
                        break;

                    case STATE_RV_LOW_REQUEST_START:
                        Log.d("MultiAdUnit", "STATE_RV_LOW_REQUEST_START fRequestTimer:"+requestTimer);
                        // Low is the last tier, so a missing handler, a loaded ad or a timeout all
                        // end the cascade.
                        if (this.lowHandler == null) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;

                        } else if (this.lowHandler.hasRewardedVideo()) {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;

                        } else {
                            this.requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUESTED;
                            this.requestTimer = 0;
                            this.lowHandler.requestAd();
                        }
                        break;

                    case STATE_RV_LOW_REQUESTED:
                        // This state is reached only after lowHandler.requestAd ran, so the
                        // handler is non-null here.
                        if (this.lowHandler != null) {
                            if (this.lowHandler.hasRewardedVideo()) {
                                this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;

                            } else if (this.requestTimer >= this.requestTimeoutMs) {
                                this.requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                            }
                        }
                        break;

                    // IDLE clears requestActive, so ticks keep arriving but do nothing until
                    // createRewardAd starts a new cascade.
                    case STATE_RV_IDLE: {
                        Log.d("MultiAdUnit", "STATE_RV_IDLE");
                        requestActive = false;
                        requestTimer = 0;
                    }
                    break;
            }

        }
    }

    public void createRewardAd()
    {
        // Relies on createRewardAdListener having built the handlers; a handler still null is
        // skipped, so calling this first loads nothing.
        if(this.enableMulti) {

            if(this.enableStaggered) {
                Log.d("MultiAdUnit", "createRV oRequestState:" + this.requestState.toString());
                // Starting the ticker is idempotent, and a call while a cascade is running leaves
                // that cascade going rather than restarting it.
                this.createUpdate();
                if(this.requestState == ERV_REQUEST_STATE.STATE_RV_IDLE) {
                    this.requestState = ERV_REQUEST_STATE.STATE_RV_START_REQUEST;
                    this.requestActive = true;
                }
            }else{
                // Without staggering, every enabled tier is requested at once and the best one is
                // picked at show time.
                if (this.enableHigh && this.highHandler != null) {
                    this.highHandler.requestAd();
                }

                if(this.enableMed && this.medHandler != null) {
                    this.medHandler.requestAd();
                }

                if (this.enableLow && this.lowHandler != null) {
                    this.lowHandler.requestAd();
                }
            }
        } else {
            if (this.noMultiHandler != null) {
                this.noMultiHandler.requestAd();
            }
        }
    }

    /**
     * Repeated calls reuse existing handlers, and the contains checks keep each one in the list
     * once; registration for activity lifecycle callbacks and initAd happen only when a handler is
     * first created.
     */
    public void createRewardAdListener(Application application, MaxAdRevenueListener maxAdRevenueListener) {
        if (this.enableMulti) {
            if (this.enableHigh) {
                if (this.highHandler == null) {
                    this.highHandler = new ApplovinRewardedHandler();
                    application.registerActivityLifecycleCallbacks(this.highHandler);
                    this.highHandler.initAd(maxAdRevenueListener, rewardHighAdKey, ESHOW_REWARD_AD_UNIT.REWARD_HIGH);
                }
                if (!this.handlers.contains(this.highHandler)) {
                    this.handlers.add(this.highHandler);
                }
            }

            if (this.enableMed) {
                if (this.medHandler == null) {
                    this.medHandler = new ApplovinRewardedHandler();
                    application.registerActivityLifecycleCallbacks(this.medHandler);
                    this.medHandler.initAd(maxAdRevenueListener, rewardMedAdKey, ESHOW_REWARD_AD_UNIT.REWARD_MED);
                }
                if (!this.handlers.contains(this.medHandler)) {
                    this.handlers.add(this.medHandler);
                }
            }

            if (this.enableLow) {
                if (this.lowHandler == null) {
                    this.lowHandler = new ApplovinRewardedHandler();
                    application.registerActivityLifecycleCallbacks(this.lowHandler);
                    this.lowHandler.initAd(maxAdRevenueListener, rewardLowAdKey, ESHOW_REWARD_AD_UNIT.REWARD_LOW);
                }
                if (!this.handlers.contains(this.lowHandler)) {
                    this.handlers.add(this.lowHandler);
                }
            }

        } else {
            if (this.noMultiHandler == null) {
                this.noMultiHandler = new ApplovinRewardedHandler();
                application.registerActivityLifecycleCallbacks(this.noMultiHandler);
                this.noMultiHandler.initAd(maxAdRevenueListener, rewardNoMultiAdKey, ESHOW_REWARD_AD_UNIT.REWARD_NO_MULTI);
            }
            if (!this.handlers.contains(this.noMultiHandler)) {
                this.handlers.add(this.noMultiHandler);
            }
        }
    }

    /**
     * Runs at most once; the first tick comes 100 ms after this call and later ticks every 20 ms,
     * each passing the measured elapsed milliseconds, so the timeout counts wall-clock time rather
     * than ticks.
     */
    public void createUpdate() {
        if (!this.updateStarted) {
            this.updateStarted = true;
            this.mainHandler = new Handler(Looper.getMainLooper());
            Log.d("MultiAdUnit", "createRvUpdate");
            // Ticks the request state machine on the main thread with the elapsed milliseconds.
            this.updateRunnable = new Runnable() {
                // Set when the runnable is created, so the first delta is roughly the 100 ms
                // initial delay.
                private long lastTickMillis = System.currentTimeMillis();

                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    float deltaMillis = (float)(now - this.lastTickMillis);
                    this.lastTickMillis = now;
                    updateRequestState(deltaMillis);
                    // Reposting continues for as long as updateStarted is true.
                    if (updateStarted) {
                        mainHandler.postDelayed(this, 20);
                    }
                }
            };
            mainHandler.postDelayed(this.updateRunnable, 100);
        }
    }

    public String getRewardLoadFailedMessage() {
        // Builds one labelled section for each enabled tier, and a tier with a loaded ad
        // contributes only its label. Example: high loaded and med failed gives "High:", a
        // newline, "Med:" and med's failure message.
        String rewardFailedMsg = "";
        if(this.enableMulti){
            if(this.enableHigh) {
                rewardFailedMsg = rewardFailedMsg + "High:";
                if(this.highHandler == null) {
                    rewardFailedMsg = rewardFailedMsg + "Reward High Ad not init";
                }else if(!this.highHandler.hasRewardedVideo()) {
                    rewardFailedMsg = rewardFailedMsg + this.highHandler.getLoadFailedMessage();
                }
            }

            if(this.enableMed) {
                rewardFailedMsg = rewardFailedMsg + "\nMed:";
                if(this.medHandler == null) {
                    rewardFailedMsg = rewardFailedMsg + "Reward Med Ad not init";
                }else if(!this.medHandler.hasRewardedVideo()) {
                    rewardFailedMsg = rewardFailedMsg + this.medHandler.getLoadFailedMessage();
                }
            }

            if(this.enableLow) {
                rewardFailedMsg = rewardFailedMsg + "\nLow:";
                if(this.lowHandler == null) {
                    rewardFailedMsg = rewardFailedMsg + "Reward Low Ad not init";
                }else if(!this.lowHandler.hasRewardedVideo()) {
                    rewardFailedMsg = rewardFailedMsg + this.lowHandler.getLoadFailedMessage();
                }
            }

        }else{
            // In non-tiered mode the text starts with a newline before its label.
            rewardFailedMsg = rewardFailedMsg + "\nNoMulti:";
            if(this.noMultiHandler == null) {
                rewardFailedMsg = rewardFailedMsg + "NoMulti Ad not init";
            }else if(!this.noMultiHandler.hasRewardedVideo()) {
                rewardFailedMsg = rewardFailedMsg + this.noMultiHandler.getLoadFailedMessage();
            }
        }

        return rewardFailedMsg;
    }

    public boolean isPlayingAd()
    {
        // The non-short-circuit | asks every enabled tier; handlers are used without null checks,
        // so createRewardAdListener must have run for each enabled tier first.
        boolean isPlayingAdUnits = false;
        if(this.enableMulti){
            if(this.enableHigh){
                isPlayingAdUnits = this.highHandler.isPlayingAd();
            }
            if(this.enableMed){
                isPlayingAdUnits = isPlayingAdUnits | this.medHandler.isPlayingAd();
            }
            if(this.enableLow){
                isPlayingAdUnits = isPlayingAdUnits | this.lowHandler.isPlayingAd();
            }
        }else{
            isPlayingAdUnits = this.noMultiHandler.isPlayingAd();
        }
        return isPlayingAdUnits;
    }

    public boolean isRewardAdReady() {
        // True when any enabled tier has a loaded ad; a handler not yet created counts as not
        // ready.
        boolean rewardedReady = false;
        if(this.enableMulti) {
            if(this.enableHigh){
                rewardedReady = this.highHandler != null &&  this.highHandler.hasRewardedVideo();
            }

            if(this.enableMed){
                rewardedReady |= this.medHandler != null && this.medHandler.hasRewardedVideo();
            }

            if(this.enableLow){
                rewardedReady |= this.lowHandler != null && this.lowHandler.hasRewardedVideo();
            }
        }else{
            rewardedReady = this.noMultiHandler != null &&  this.noMultiHandler.hasRewardedVideo();
        }
        return rewardedReady;
    }

    public void showRewardedVideo(String ReScreenName, int WalletGoldDelta, int WalletGemsDelta, int WalletTicketsDelta, String GameMode, String SongName, String MusicId)
    {
        // Selection also runs in non-tiered mode, where only its fallback flag is used.
        SelectedAd ad = selectBestHandler();
        Log.d("MultiAdUnit", "showRewardedVideo start adunit:"+ ad.adUnit);
        if(this.enableMulti){
            Log.d("MultiAdUnit", "showRewardedVideo start enable multi");
            // NONE and REWARD_NO_MULTI have no case here, so when nothing is loaded no ad is shown
            // and the caller is told nothing.
            switch (ad.adUnit)
            {

                case REWARD_HIGH:
                    Log.d("MultiAdUnit", "showRewardedVideo high");
                    if(this.enableHigh) {
                        this.highHandler.showRewardedVideo(ReScreenName, WalletGoldDelta, WalletGemsDelta, WalletTicketsDelta, GameMode, SongName, MusicId, ad.fallback);
                    }
                    break;
                case REWARD_MED:
                    Log.d("MultiAdUnit", "showRewardedVideo med");
                    if(this.enableMed) {
                        this.medHandler.showRewardedVideo(ReScreenName, WalletGoldDelta, WalletGemsDelta, WalletTicketsDelta, GameMode, SongName, MusicId, ad.fallback);
                    }
                    break;
                case REWARD_LOW:
                    Log.d("MultiAdUnit", "showRewardedVideo low");
                    if(this.enableLow) {
                        this.lowHandler.showRewardedVideo(ReScreenName, WalletGoldDelta, WalletGemsDelta, WalletTicketsDelta, GameMode, SongName, MusicId, ad.fallback);
                    }
                    break;
            }
        }else{
            Log.d("MultiAdUnit", "showRewardedVideo start enable no multi");
            // The non-tiered handler is asked to show even if selectBestHandler found nothing
            // loaded; it needs createRewardAdListener to have run first.
            this.noMultiHandler.showRewardedVideo(ReScreenName, WalletGoldDelta, WalletGemsDelta, WalletTicketsDelta, GameMode, SongName, MusicId,ad.fallback);
        }
    }



}
