/*
 * Manages rewarded-video ads across up to three priced ad units (high, medium, low), or a single
 * unit when multi-unit mode is off. The constructor fixes which units are enabled from
 * FlightHelper values. createRewardAdListener must then build the handlers and fill adHandlers
 * before createRewardAd can request anything. Loading either requests every enabled unit at once
 * or, when staggered, runs a state machine ticked every 20 ms on the main looper that tries high,
 * then medium, then low, each with a timeout, and stops at the first that fills. At show time
 * selectBestReward picks among loaded handlers, and showRewardedVideo forwards the call to that
 * one.
 */
package com.ixvotec.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import com.alvolor.helpers.FlightHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 激励视频 多广告位
 */
public class ApplovinRewardedMultiAdUnit {
    private final static String TAG = "MultiAdUnit";
    /**
     * Each key is passed to initRewardedAd for the matching tier in createRewardAdListener.
     */
    public final static String rewardHighAdKey = "YOUR_REWARD_HIGH_AD_UNIT_ID";//激励视频高
    public final static String rewardMedAdKey = "YOUR_REWARD_MED_AD_UNIT_ID";//激励视频中
    public final static String rewardLowAdKey = "YOUR_REWARD_LOW_AD_UNIT_ID";//激励视频低
    public final static String rewardNoMultiAdKey = "YOUR_REWARD_NO_MULTI_AD_UNIT_ID";//不投

    /**
     * Names the handler that selectBestReward chose; NONE means no handler in adHandlers had a
     * loaded video, and in multi-unit mode showRewardedVideo then shows nothing.
     */
    public enum ESHOW_REWARD_AD_UNIT {
        NONE,
        REWARD_LOW,
        REWARD_MED,
        REWARD_HIGH,
        REWARD_NO_MULTI,
    }

    /**
     * States of the staggered loader driven by updateRequestState; each *_REQUEST_START state
     * issues one requestAd, and each *_REQUESTED state waits for a fill or for loadAdTimeoutMs
     * before moving to the next lower tier, while STATE_RV_IDLE stops the ticking.
     */
    public enum ERV_REQUEST_STATE {
        STATE_RV_IDLE,
        STATE_RV_START_REQUEST,
        STATE_RV_HIGH_REQUEST_START,
        STATE_RV_HIGH_REQUESTED,
        STATE_RV_MED_REQUEST_START,
        STATE_RV_MED_REQUESTED,
        STATE_RV_LOW_REQUEST_START,
        STATE_RV_LOW_REQUESTED,
    }

    /**
     * Result of selectBestReward: the chosen unit plus whether the chosen handler reported a
     * fallback network, which is handed on to that handler's show call.
     */
    class SelectedReward{
        boolean fallbackNetwork = false;
        ESHOW_REWARD_AD_UNIT rewardUnit = ESHOW_REWARD_AD_UNIT.NONE;
    }

    /**
     * Handlers are created lazily, once each, in createRewardAdListener and only for tiers whose
     * flag is on; a disabled tier's field stays null.
     */
    private ApplovinRewardedHandler highAd = null; //激励视频高
    private ApplovinRewardedHandler medAd = null; //激励视频中
    private ApplovinRewardedHandler lowAd = null; //激励视频低
    private ApplovinRewardedHandler noMultiAd = null; //激励视频原始

    /**
     * Flags are read once in the constructor; when multi-unit mode is off the tier flags keep
     * these false defaults, so only noMultiAd is used.
     */
    private boolean highEnabled = false;
    private boolean medEnabled = false;
    private boolean lowEnabled = false;
    private boolean multiEnabled = false;
    private boolean staggeredEnabled = false; //加载加载顺序
    /**
     * Milliseconds a staggered request may wait for a fill, compared against requestTimer, which
     * accumulates wall-clock milliseconds.
     */
    private int loadAdTimeoutMs = 5000;
    /**
     * Holds the created handlers in insertion order high, med, low, or just noMultiAd;
     * selectBestReward scans in this order, so on equal revenue the earlier, higher tier wins.
     */
    private List adHandlers = new ArrayList();


    public ApplovinRewardedMultiAdUnit()
    {
        // Multi-unit mode defaults to on while every tier defaults to off, so with no flight data
        // createRewardAdListener creates no handler at all.
        multiEnabled = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRv","value",true);
        if (multiEnabled)
        {
            highEnabled = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRvHigh","value",false);
            medEnabled = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRvMed","value",false);
            lowEnabled = FlightHelper.getFlightValue("MultiAdConfig","EnableMultiAdRvLow","value",false);
            staggeredEnabled = FlightHelper.getFlightValue("MultiAdConfig","MultiAdUnitStaggeredRv","value",false);
            // The flight value is in seconds; the default of 5 gives 5000 ms.
            loadAdTimeoutMs = 1000*FlightHelper.getFlightValue("MultiAdConfig","MultiAdUnitLoadAdTimerRv","value",5);
        }
    }

    /**
     * A loaded fallback-network handler wins outright; otherwise the loaded handler with the
     * highest revenue from getLoadedAdInfo wins. Example: high loaded at revenue 0.02 and med at
     * 0.05, neither fallback: high becomes the target first, then med replaces it because 0.05 >
     * 0.02, giving REWARD_MED.
     */
    private SelectedReward selectBestReward()
    {
        SelectedReward selectedReward = new SelectedReward();

        ApplovinRewardedHandler targetHandler = null;
        ApplovinRewardedHandler handler = null;
        Iterator iter = adHandlers.iterator();
        while(iter.hasNext()){
            handler = (ApplovinRewardedHandler)iter.next();
            if(handler.hasRewardedVideo()){
                boolean tempisMeta = handler.getIsFallbackNetwork();

                // A fallback-network ad is taken at once and ends the scan, even if an earlier
                // handler had higher revenue.
                if  (tempisMeta)
                {
                    targetHandler = handler;
                    selectedReward.fallbackNetwork = true;
                    break;
                }
                else if(targetHandler != null)
                {
                    // A candidate is skipped when either side lacks ad info; if the first loaded
                    // handler has none, it stays the target and no later non-fallback handler can
                    // displace it.
                    if (handler.getLoadedAdInfo() == null || targetHandler.getLoadedAdInfo() == null){
                        continue;
                    }

                    boolean targetisMeta = targetHandler.getIsFallbackNetwork();
                    Log.d(TAG, " temp:" + tempisMeta + " revenue:" + handler.getLoadedAdInfo().getRevenue() + " \n" +
                            "targetIsMeta:" + targetisMeta + " revenue:" + targetHandler.getLoadedAdInfo().getRevenue());
                    // Strictly greater, so equal revenue keeps the earlier handler.
                    if (handler.getLoadedAdInfo().getRevenue() > targetHandler.getLoadedAdInfo().getRevenue())
                    {
                        targetHandler = handler;
                    }
                }
                else
                {
                    targetHandler = handler;
                }
            }
        }

        if  (targetHandler != null){
            // The tier is found by comparing object identity with the four handler fields.
            if  (targetHandler == lowAd)
                selectedReward.rewardUnit = ESHOW_REWARD_AD_UNIT.REWARD_LOW;
            else if  (targetHandler == medAd)
                selectedReward.rewardUnit = ESHOW_REWARD_AD_UNIT.REWARD_MED;
            else if (targetHandler == highAd)
                selectedReward.rewardUnit = ESHOW_REWARD_AD_UNIT.REWARD_HIGH;
            else if (targetHandler == noMultiAd)
            {
                selectedReward.rewardUnit = ESHOW_REWARD_AD_UNIT.REWARD_NO_MULTI;
                // The fallback flag is cleared for the single-unit handler, so the non-multi show
                // path always receives false.
                selectedReward.fallbackNetwork = false;
            }
        }

        Log.d(TAG, "curReAdUnit:" + selectedReward.rewardUnit.toString());

        return selectedReward;
    }

    // 计算加载顺序：高-中-低 依次加载
    private ERV_REQUEST_STATE requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
    /**
     * Milliseconds since the current tier's request was sent, reset on each requestAd; it only
     * decides anything in the *_REQUESTED states.
     */
    private float requestTimer = 0.0f;
    /**
     * Set by createRewardAd to start a sequence and cleared in STATE_RV_IDLE; while false, ticks
     * do nothing.
     */
    private boolean requestTimerRunning = false;
    /**
     * Moves at most one state per call, so a tier switch and its request happen on separate ticks.
     * Example with high and med enabled and a 5000 ms timeout: START goes to HIGH_REQUEST_START,
     * which requests high; if high has not filled once requestTimer reaches 5000,
     * MED_REQUEST_START requests med, and whichever fills first sends the machine to IDLE.
     */
    private void updateRequestState(float dt)
    {
        if  (!requestTimerRunning)
            return;

        requestTimer += dt;
        Log.d(TAG,"RV fRequestTimer:" + requestTimer);
        switch (requestState)
        {
            case STATE_RV_START_REQUEST: {
                Log.d(TAG,"STATE_RV_START_REQUEST fRequestTimer:" + requestTimer);
                // Begins at the highest enabled tier; with no tier enabled the sequence ends at
                // once.
                if (highEnabled)
                {
                    requestState = ERV_REQUEST_STATE.STATE_RV_HIGH_REQUEST_START;
                }
                else if (medEnabled)
                {
                    requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;
                }
                else if (lowEnabled)
                {
                    requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;
                }
                else{
                    requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                }
                break;
            }
            case STATE_RV_HIGH_REQUEST_START:{
                Log.d(TAG,"STATE_RV_HIGH_REQUEST_START fRequestTimer:" + requestTimer);
                if  (highAd != null){
                    // An already loaded ad ends the sequence without requesting any lower tier.
                    if  (highAd.hasRewardedVideo()) {
                        requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    else {
                        requestState = ERV_REQUEST_STATE.STATE_RV_HIGH_REQUESTED;
                        // Reset so the timeout counts from this request rather than from the start
                        // of the sequence.
                        requestTimer = 0;
                        highAd.requestAd();
                    }

                }
                else{
                    // A missing handler skips straight to the next tier instead of waiting out a
                    // timeout.
                    requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;
                }

                break;
            }

            case STATE_RV_HIGH_REQUESTED:
            {

                if  (highAd != null)
                {
                    if  (highAd.hasRewardedVideo()) {
                        requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    else {
                        // The high request is not cancelled here; the loader simply moves on and
                        // requests medium next.
                        if (requestTimer >= loadAdTimeoutMs){
                            requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;
                        }
                    }
                }
                else{
                    requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUEST_START;
                }
                break;
            }
            case STATE_RV_MED_REQUEST_START: {
                Log.d(TAG,"STATE_RV_MED_REQUEST_START fRequestTimer:" + requestTimer);
                if  (medAd != null)
                {
                    if  (medAd.hasRewardedVideo()) {
                        requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    else {
                        requestState = ERV_REQUEST_STATE.STATE_RV_MED_REQUESTED;
                        requestTimer = 0;
                        medAd.requestAd();
                    }

                }
                else{
                    requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;
                }

                break;
            }
            case STATE_RV_MED_REQUESTED: {

                if  (medAd != null)
                {
                    if  (medAd.hasRewardedVideo()) {
                        requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    else {
                        // Same timeout rule as high: after loadAdTimeoutMs without a fill, the low
                        // tier is tried.
                        if (requestTimer >= loadAdTimeoutMs){
                            requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;
                        }
                    }
                }
                else{
                    requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUEST_START;
                }

                break;
            }
            case STATE_RV_LOW_REQUEST_START:{
                Log.d(TAG,"STATE_RV_LOW_REQUEST_START fRequestTimer:" + requestTimer);
                if  (lowAd != null)
                {
                    if  (lowAd.hasRewardedVideo()) {
                        requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    else {
                        requestState = ERV_REQUEST_STATE.STATE_RV_LOW_REQUESTED;
                        requestTimer = 0;
                        lowAd.requestAd();
                    }

                }
                else{
                    // Low is the last tier, so with no low handler the sequence ends.
                    requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                }

                break;
            }
            case STATE_RV_LOW_REQUESTED:
            {

                if  (lowAd != null)
                {
                    if  (lowAd.hasRewardedVideo()) {
                        requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                    }
                    else {
                        // A timeout on the last tier ends the sequence with nothing loaded.
                        if (requestTimer >= loadAdTimeoutMs){
                            requestState = ERV_REQUEST_STATE.STATE_RV_IDLE;
                        }
                    }
                }
                break;
            }
            case STATE_RV_IDLE:{
                Log.d(TAG,"STATE_RV_IDLE");
                // Stops the ticking; the next createRewardAd call starts again from
                // STATE_RV_START_REQUEST.
                requestTimerRunning = false;
                requestTimer = 0.0f;
                return;
            }

        }
    }

    /**
     * Requests ads in the mode fixed by the constructor; handlers must already exist from
     * createRewardAdListener, because null handlers are skipped without any request.
     */
    public void createRewardAd() {
        if  (multiEnabled)
        {
            if (staggeredEnabled){
                Log.d(TAG,"createRV oRequestState:" + requestState.toString());
                // Starts the 20 ms tick loop on first use; later calls return at once.
                createUpdate();
                // A call made while a sequence is running does not restart it; only an idle loader
                // is kicked off.
                if  (requestState == ERV_REQUEST_STATE.STATE_RV_IDLE)
                {
                    requestState = ERV_REQUEST_STATE.STATE_RV_START_REQUEST;
                    requestTimerRunning = true;
                }
            }
            else {
                // Non-staggered mode requests every enabled tier together and leaves the choice to
                // the revenue comparison in selectBestReward.
                if  (highEnabled)
                {
                    if (highAd != null)
                        highAd.requestAd();
                }
                if  (medEnabled)
                {
                    if (medAd != null)
                        medAd.requestAd();
                }
                if  (lowEnabled)
                {
                    if (lowAd != null)
                        lowAd.requestAd();
                }
            }
        }
        else{
            if (noMultiAd != null)
                noMultiAd.requestAd();
        }
    }

    /**
     * Must run before createRewardAd and any show. Builds each enabled tier's handler once,
     * registers it for activity lifecycle callbacks on the app, initialises it with its key and
     * tier, and adds it to adHandlers; repeated calls create nothing new, and the contains checks
     * keep the list free of duplicates.
     */
    public void createRewardAdListener(ApplovinManager applovinManager) {
        if (multiEnabled)
        {
            if (highEnabled)
            {
                if (highAd == null)
                {
                    highAd = new ApplovinRewardedHandler();
                    GameApp.getInstance().registerActivityLifecycleCallbacks(highAd);
                    highAd.initRewardedAd(applovinManager, ApplovinRewardedMultiAdUnit.rewardHighAdKey, ESHOW_REWARD_AD_UNIT.REWARD_HIGH);
                }
                if (!adHandlers.contains(highAd))
                    adHandlers.add(highAd);
            }

            if (medEnabled)
            {
                if (medAd == null)
                {
                    medAd = new ApplovinRewardedHandler();
                    GameApp.getInstance().registerActivityLifecycleCallbacks(medAd);
                    medAd.initRewardedAd(applovinManager, ApplovinRewardedMultiAdUnit.rewardMedAdKey, ESHOW_REWARD_AD_UNIT.REWARD_MED);
                }
                if (!adHandlers.contains(medAd))
                    adHandlers.add(medAd);
            }

            if (lowEnabled)
            {
                if (lowAd == null)
                {
                    lowAd = new ApplovinRewardedHandler();
                    GameApp.getInstance().registerActivityLifecycleCallbacks(lowAd);
                    lowAd.initRewardedAd(applovinManager, ApplovinRewardedMultiAdUnit.rewardLowAdKey, ESHOW_REWARD_AD_UNIT.REWARD_LOW);
                }
                if (!adHandlers.contains(lowAd))
                    adHandlers.add(lowAd);
            }
        }
        else{
            if (noMultiAd == null)
            {
                noMultiAd = new ApplovinRewardedHandler();
                GameApp.getInstance().registerActivityLifecycleCallbacks(noMultiAd);
                noMultiAd.initRewardedAd(applovinManager, ApplovinRewardedMultiAdUnit.rewardNoMultiAdKey, ESHOW_REWARD_AD_UNIT.REWARD_NO_MULTI);
            }
            if (!adHandlers.contains(noMultiAd))
                adHandlers.add(noMultiAd);
        }
    }

    private boolean updateStarted = false;
    private Runnable updateRunnable;
    private Handler mainHandler;

    /**
     * The updateStarted guard means only one tick loop is ever started, however many times this is
     * called.
     */
    public void createUpdate()
    {
        if (updateStarted == true) {
            return; // 已经创建
        }
        updateStarted = true;
        mainHandler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "createRvUpdate");
        updateRunnable = new Runnable() {
            // Set when the Runnable is built, so the first delta is roughly the initial 100 ms
            // delay.
            private long lastTime = System.currentTimeMillis();
            @Override
            public void run() {

                // 计算时间差并更新请求状态
                long currentTime = System.currentTimeMillis();
                // Wall-clock milliseconds, so loadAdTimeoutMs is measured in real time even when
                // posts run late.
                float deltaTime = currentTime - lastTime;
                lastTime = currentTime;
                // After passing the elapsed time to the state machine, the Runnable reposts itself
                // every 20 ms while updateStarted is true; a stopped machine makes each tick
                // return at once.
                updateRequestState(deltaTime);

                // 每20ms更新一次
                if  (updateStarted)
                    mainHandler.postDelayed(this, 20L);
            }
        };

        // 启动更新循环
        mainHandler.postDelayed(updateRunnable, 100);
    }

    /**
     * Builds one section per enabled tier and appends a handler's failure text only when it has no
     * loaded video. Example: high not loaded with message E and med loaded gives "High:E\nMed:";
     * in multi mode with no tier enabled the result is empty.
     */
    public String getRewardLoadFailedMessage() {
        String msg = "";
        if  (multiEnabled)
        {
            if (highEnabled)
            {
                msg += "";
                msg += "High:";
                if (highAd == null)
                {
                    msg += "Reward High Ad not init";
                }
                else {
                    if  (!highAd.hasRewardedVideo())
                        msg += highAd.getLoadFailedMessage();
                }
            }

            if (medEnabled)
            {
                msg += "\nMed:";
                if (medAd == null)
                {
                    msg += "Reward Med Ad not init";
                }
                else {
                    if  (!medAd.hasRewardedVideo())
                        msg += medAd.getLoadFailedMessage();
                }
            }

            if (lowEnabled)
            {
                msg += "\nLow:";
                if (lowAd == null)
                {
                    msg += "Reward Low Ad not init";
                }
                else {
                    if  (!lowAd.hasRewardedVideo())
                        msg += lowAd.getLoadFailedMessage();
                }
            }
        }
        else {
            msg += "";
            msg += "\nNoMulti:";
            if (noMultiAd == null)
            {
                msg += "NoMulti Ad not init";
            }
            else {
                if  (!noMultiAd.hasRewardedVideo())
                    msg += noMultiAd.getLoadFailedMessage();
            }
        }

        return msg;
    }
    
    /**
     * True when any enabled tier reports playing; the handlers are used directly, so
     * createRewardAdListener must have created them first.
     */
    public boolean isPlayingAd() {
        boolean isPlayingAd = false;
        if  (multiEnabled)
        {
            if  (highEnabled)
            {
                isPlayingAd = highAd.isPlayingAd();
            }

            if  (medEnabled)
            {
                isPlayingAd |= medAd.isPlayingAd();
            }

            if  (lowEnabled)
            {
                isPlayingAd |= lowAd.isPlayingAd();
            }
        }
        else {
            isPlayingAd = noMultiAd.isPlayingAd();
        }

        return isPlayingAd;
    }

    /**
     * True when any enabled, created handler holds a loaded video; a null handler counts as not
     * ready.
     */
    public boolean isRewardAdReady() {
        boolean isReady = false;
        if  (multiEnabled) {
            if (highEnabled)
            {
                if (highAd != null)
                    isReady = highAd.hasRewardedVideo();
            }

            if (medEnabled)
            {
                if (medAd != null)
                    isReady |= medAd.hasRewardedVideo();
            }

            if (lowEnabled)
            {
                if (lowAd != null)
                    isReady |= lowAd.hasRewardedVideo();
            }
        }
        else{
            if (noMultiAd != null)
                isReady |= noMultiAd.hasRewardedVideo();
        }

        return isReady;
    }

    /**
     * Forwards the reward parameters and the fallback flag unchanged to the handler chosen by
     * selectBestReward; in multi mode a NONE selection falls to the default case and nothing is
     * shown.
     */
    public void showRewardedVideo(final String placementId, final int coinCount, final int gemCount, final int tickCount, final String sceneName, final String gameType, final String adID) {

        SelectedReward selectedReward =  selectBestReward();
        Log.d(TAG,"showRewardedVideo start adunit:" + selectedReward.rewardUnit);
        if  (multiEnabled) {
            Log.d(TAG,"showRewardedVideo start enable multi");
            switch (selectedReward.rewardUnit)
            {
                case REWARD_HIGH:
                {
                    Log.d(TAG,"showRewardedVideo high");
                    if (highEnabled)
                    {
                        highAd.showRewardedVideo(placementId, coinCount, gemCount, tickCount, sceneName, gameType, adID, selectedReward.fallbackNetwork);
                    }
                    break;
                }
                case REWARD_MED:
                {
                    Log.d(TAG,"showRewardedVideo med");
                    if  (medEnabled)
                    {
                        medAd.showRewardedVideo(placementId,coinCount,gemCount,tickCount,sceneName,gameType,adID,selectedReward.fallbackNetwork);
                    }
                    break;
                }
                case REWARD_LOW: {
                    Log.d(TAG,"showRewardedVideo low");
                    if  (lowEnabled)
                    {
                        lowAd.showRewardedVideo(placementId,coinCount,gemCount,tickCount,sceneName,gameType,adID,selectedReward.fallbackNetwork);
                    }
                    break;
                }
                default: break;
            }
        }
        else{
            Log.d(TAG,"showRewardedVideo start enable no multi");
            // Single-unit mode shows on noMultiAd whatever the selection was.
            noMultiAd.showRewardedVideo(placementId,coinCount,gemCount,tickCount,sceneName,gameType,adID,selectedReward.fallbackNetwork);
        }
    }
}
