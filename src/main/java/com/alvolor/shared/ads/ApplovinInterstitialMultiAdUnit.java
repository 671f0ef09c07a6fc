/*
 * Manages interstitial ads across up to three tiered ad units (high, medium, low) or, when
 * multi-ad is off in KaAdsConfig, one single unit, each wrapped in an ApplovinInterstitialHandler.
 * createIntAdListener must run first to build and register the handlers. createInterstitialAd then
 * loads them either all at once or, in staggered mode, one tier at a time through a state machine
 * ticked every 20 ms on the main looper. showInterstitial asks selectBestInterstitial for the
 * loaded handler with the highest reported revenue and shows through it. isAdReady, isPlayingAd
 * and getIntLoadFailedMessage combine the enabled handlers, whose enable flags are fixed at
 * construction.
 */
package com.alvolor.shared.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdRevenueListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplovinInterstitialMultiAdUnit {

    /**
     * Created by createIntAdListener only for an enabled tier, so a disabled tier keeps a null
     * handler, which the staggered loader treats as a tier to skip.
     */
    private ApplovinInterstitialHandler highAdHandler = null;
    private ApplovinInterstitialHandler medAdHandler = null;
    private ApplovinInterstitialHandler lowAdHandler = null;
    private ApplovinInterstitialHandler noMultiAdHandler = null;

    private boolean enableHighInt = false;
    private boolean enableMedInt = false;
    private boolean enableLowInt = false;

    /**
     * Read once in the constructor; when false, only noMultiAdHandler is used and every tier flag
     * stays false.
     */
    private boolean enableMultiAd;
    /**
     * Chooses sequential tier-by-tier loading through advanceRequestState instead of requesting
     * every enabled tier at once.
     */
    private boolean enableStaggeredInt = false;


    /**
     * Milliseconds a staggered tier may wait for a load before the next tier is tried; the 5000
     * default holds when multi-ad is off.
     */
    private int requestTimeoutMs = 5000;
    public final static String interstitialHighAdKey = "YOUR_INT_HIGH_AD_UNIT_ID";
    public final static String interstitialMedAdKey = "YOUR_INT_MED_AD_UNIT_ID";
    public final static String interstitialLowAdKey = "YOUR_INT_LOW_AD_UNIT_ID";
    public final static String interstitialNoMultiAdKey = "YOUR_INT_NO_MULTI_AD_UNIT_ID";

    /**
     * States of the staggered loader: each tier has a START state that issues the request and a
     * REQUESTED state that waits for a load or the timeout.
     */
    public enum EINT_REQUEST_STATE
    {
        STATE_INT_IDLE,
        STATE_INT_START_REQUEST,
        STATE_INT_HIGH_REQUEST_START,
        STATE_INT_HIGH_REQUESTED,
        STATE_INT_MED_REQUEST_START,
        STATE_INT_MED_REQUESTED,
        STATE_INT_LOW_REQUEST_START,
        STATE_INT_LOW_REQUESTED
    }

    public enum ESHOW_INT_AD_UNIT
    {
        NONE,
        INT_LOW,
        INT_MED,
        INT_HIGH,
        INT_NO_MULTI
    }

    /**
     * Result of selectBestInterstitial; adUnit stays NONE when no handler in the list has a loaded
     * ad.
     */
    class SelectedAdUnit {
        boolean isFallback = false;
        ESHOW_INT_AD_UNIT adUnit = ESHOW_INT_AD_UNIT.NONE;
    }

    /**
     * Holds handlers in the order createIntAdListener added them (high, medium, low, or just the
     * single unit); this order decides ties in selectBestInterstitial.
     */
    private List  handlers = new ArrayList();

    // Picks the loaded ad with the highest revenue; a loaded fallback-network ad is taken at once.
    private SelectedAdUnit selectBestInterstitial(){
        SelectedAdUnit selectedAdUnit = new SelectedAdUnit();
        ApplovinInterstitialHandler curInterstitilHandler = null;

        for(Iterator i = handlers.iterator(); i.hasNext();)
        {
            ApplovinInterstitialHandler temp = (ApplovinInterstitialHandler)i.next();
            if(temp.hasInterstitial())
            {
                boolean isFallback = temp.getIsFallbackNetwork();
                // A fallback-network ad wins over any revenue comparison, so the loop stops here
                // even if a later handler reports more revenue.
                if(isFallback){
                    curInterstitilHandler = temp;
                    selectedAdUnit.isFallback = true;
                    break;
                }
                if(curInterstitilHandler != null){
                    // Without ad info on both sides revenue can't be compared, so the current pick
                    // is kept and temp is skipped.
                    if(curInterstitilHandler.getLoadedAdInfo() == null || temp.getLoadedAdInfo() == null)
                    {
                        continue;
                    }

                    boolean targetIsMeta = curInterstitilHandler.getIsFallbackNetwork();
                    Log.d("MultiAdUnit", " temp:"+isFallback+ " revenue:"+temp.getLoadedAdInfo().getRevenue() +" \ntargetIsMeta:" + targetIsMeta+ " revenue:"+curInterstitilHandler.getLoadedAdInfo().getRevenue());
                    // Strict comparison: on equal revenue the earlier handler in the list stays,
                    // e.g. high at 0.02 beats low at 0.02.
                    if(temp.getLoadedAdInfo().getRevenue() > curInterstitilHandler.getLoadedAdInfo().getRevenue())
                    {
                        curInterstitilHandler = temp;
                    }
                } else {
                    curInterstitilHandler = temp;
                }
            }
        }

        if(curInterstitilHandler != null)
        {
            // Maps the chosen handler back to its tier by identity so showInterstitial can switch
            // on it.
            if(curInterstitilHandler == lowAdHandler)
            {
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_LOW;
            } else if(curInterstitilHandler == medAdHandler){
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_MED;
            } else if(curInterstitilHandler == highAdHandler){
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_HIGH;
            } else if(curInterstitilHandler == noMultiAdHandler){
                selectedAdUnit.adUnit = ESHOW_INT_AD_UNIT.INT_NO_MULTI;
                // The single unit never reports fallback to showInterstitial, even when it was
                // picked through the fallback branch above.
                selectedAdUnit.isFallback = false;
            }
        }
        Log.d("MultiAdUnit", "curIntAdUnit:"+selectedAdUnit.adUnit.toString());
        return selectedAdUnit;
    }
    public ApplovinInterstitialMultiAdUnit()
    {
        // Config is read only here, so later changes to KaAdsConfig don't alter this instance.
        enableMultiAd = KaAdsConfig.isEnableMultiInt();
        if(enableMultiAd){
            enableHighInt = KaAdsConfig.isEnableMultiIntHigh();
            enableMedInt = KaAdsConfig.isEnableMultiIntMid();
            enableLowInt = KaAdsConfig.isEnableMultiIntLow();
            enableStaggeredInt = KaAdsConfig.isEnableStaggeredInt();
            // Config gives seconds; e.g. 2.5 becomes 2500 ms to match the millisecond elapsed
            // times added in advanceRequestState.
            requestTimeoutMs = (int)(KaAdsConfig.getRequestIntTimeout()*1000);
        }
    }
    /**
     * Set once by createUpdate so only one tick loop is ever posted.
     */
    private boolean updateStarted = false;
    /**
     * Gates advanceRequestState; set by createInterstitialAd and cleared when the machine ticks in
     * IDLE.
     */
    private boolean requestTimerRunning = false;
    private EINT_REQUEST_STATE requestState = EINT_REQUEST_STATE.STATE_INT_IDLE ;
    /**
     * Milliseconds since the current tier's request was issued; reset to 0 at each request.
     */
    private float requestTimer = 0;
    private Runnable updateRunnable;
    private Handler mainHandler;

    // Staggered loading: requests high, then medium, then low, moving on when a request times out.
    private void advanceRequestState(float elapsedTime)
    {
        // Ticks keep arriving once createUpdate has started, so this keeps the machine inert
        // between staggered load cycles.
        if(!requestTimerRunning)
        {
            return;
        }
        requestTimer +=elapsedTime;
        Log.d("MultiAdUnit", "INT fRequestTimer:"+requestTimer);
        switch (requestState)
        {
            case STATE_INT_IDLE:
                Log.d("MultiAdUnit", "STATE_INT_IDLE");
                // Entering IDLE only stops the timer on the following tick, after which a later
                // createInterstitialAd can start a new cycle.
                requestTimerRunning = false;
                requestTimer = 0;
                break;
            case STATE_INT_START_REQUEST:
                Log.d("MultiAdUnit", "STATE_INT_START_REQUEST fRequestTimer:"+requestTimer);
                // Start from the highest enabled tier, e.g. with high off and medium on the next
                // tick enters MED_REQUEST_START; with none enabled the cycle ends.
                if(enableHighInt)
                    requestState = EINT_REQUEST_STATE.STATE_INT_HIGH_REQUEST_START;
                else if(enableMedInt)
                    requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                else if(enableLowInt)
                    requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                else
                    requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                break;
            case STATE_INT_HIGH_REQUEST_START:
                Log.d("MultiAdUnit", "STATE_INT_HIGH_REQUEST_START fRequestTimer:"+requestTimer);
                if(highAdHandler != null)
                {
                    // A tier already holding an ad ends the cycle without requesting lower tiers.
                    if(highAdHandler.hasInterstitial())
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }else
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_HIGH_REQUESTED;
                        // Reset before requesting so the timeout counts from this request; with a
                        // 5000 ms timeout and 20 ms ticks that is about 250 ticks.
                        requestTimer = 0;
                        highAdHandler.requestAd();
                    }
                }else
                {
                    requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                }
                break;
            case STATE_INT_HIGH_REQUESTED:
                if(highAdHandler != null)
                {
                    if(highAdHandler.hasInterstitial())
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }else
                    {
                        // No load yet: wait until the accumulated time reaches the timeout, then
                        // try medium; the high request is not cancelled here.
                        if(requestTimer>=requestTimeoutMs)
                        {
                            requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                        }
                    }
                }else
                {
                    requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                }
                break;
            case STATE_INT_MED_REQUEST_START:
                Log.d("MultiAdUnit", "STATE_INT_MED_REQUEST_START fRequestTimer:"+requestTimer);
                if(medAdHandler != null)
                {
                    if(medAdHandler.hasInterstitial())
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }else
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUESTED;
                        requestTimer = 0;
                        medAdHandler.requestAd();
                    }
                }else
                {
                    requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                }
                break;
            case STATE_INT_MED_REQUESTED:
                if(medAdHandler != null)
                {
                    if(medAdHandler.hasInterstitial())
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }else
                    {
                        // Same timeout rule as the high tier, moving on to low.
                        if(requestTimer>=requestTimeoutMs)
                        {
                            requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                        }
                    }
                }else
                {
                    requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                }
                break;
            case STATE_INT_LOW_REQUEST_START:
                Log.d("MultiAdUnit", "STATE_INT_LOW_REQUEST_START fRequestTimer:"+requestTimer);
                if(lowAdHandler != null)
                {
                    if(lowAdHandler.hasInterstitial())
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }else
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUESTED;
                        requestTimer = 0;
                        lowAdHandler.requestAd();
                    }
                }else
                {
                    // Low is the last tier, so a missing handler ends the cycle.
                    requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                }
                break;
            case STATE_INT_LOW_REQUESTED:
                if(lowAdHandler != null)
                {
                    if(lowAdHandler.hasInterstitial())
                    {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }else
                    {
                        if(requestTimer>=requestTimeoutMs)
                        {
                            // After the low tier times out the cycle ends with no ad; another
                            // createInterstitialAd call is needed to retry.
                            requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                        }
                    }
                }
                break;
        }
    }


    /**
     * Builds each enabled handler once, registers it and adds it to handlers; repeat calls reuse
     * existing handlers and add no duplicates thanks to the null and contains checks. It must
     * precede createInterstitialAd and showInterstitial, which act on these handlers.
     */
    public void createIntAdListener(Application application, MaxAdRevenueListener maxAdRevenueListener){
        if(enableMultiAd){
            if(enableHighInt) {
                if (highAdHandler == null) {
                    highAdHandler = new ApplovinInterstitialHandler();
                    // Registered with the Application so the handler receives activity lifecycle
                    // events; the null check keeps it from being registered twice.
                    application.registerActivityLifecycleCallbacks(highAdHandler);
                    highAdHandler.initInterstitialAd(maxAdRevenueListener, interstitialHighAdKey, ESHOW_INT_AD_UNIT.INT_HIGH);
                }
                if (!handlers.contains(highAdHandler))
                    handlers.add(highAdHandler);
            }

            if(enableMedInt)
            {
                if (medAdHandler == null) {
                    medAdHandler = new ApplovinInterstitialHandler();
                    application.registerActivityLifecycleCallbacks(medAdHandler);
                    medAdHandler.initInterstitialAd(maxAdRevenueListener, interstitialMedAdKey, ESHOW_INT_AD_UNIT.INT_MED);
                }
                if (!handlers.contains(medAdHandler))
                    handlers.add(medAdHandler);
            }
            if(enableLowInt) {
                if (lowAdHandler == null) {
                    lowAdHandler = new ApplovinInterstitialHandler();
                    application.registerActivityLifecycleCallbacks(lowAdHandler);
                    lowAdHandler.initInterstitialAd(maxAdRevenueListener, interstitialLowAdKey, ESHOW_INT_AD_UNIT.INT_LOW);
                }
                if (!handlers.contains(lowAdHandler))
                    handlers.add(lowAdHandler);
            }
        }else
        {
            if (noMultiAdHandler == null) {
                noMultiAdHandler = new ApplovinInterstitialHandler();
                application.registerActivityLifecycleCallbacks(noMultiAdHandler);
                noMultiAdHandler.initInterstitialAd(maxAdRevenueListener, interstitialNoMultiAdKey, ESHOW_INT_AD_UNIT.INT_NO_MULTI);
            }
            if (!handlers.contains(noMultiAdHandler))
                handlers.add(noMultiAdHandler);
        }
    }

    /**
     * Starts loading: in staggered mode it only arms the state machine, otherwise it requests
     * every enabled tier in parallel.
     */
    public void createInterstitialAd()
    {
        if(enableMultiAd){
            if(enableStaggeredInt)
            {
                Log.d("MultiAdUnit", "createInterstitialAd oRequestState:"+requestState.toString());
                createUpdate();
                // A call while a cycle is running is ignored, so repeated calls don't restart the
                // tier sequence.
                if(requestState == EINT_REQUEST_STATE.STATE_INT_IDLE)
                {
                    requestState = EINT_REQUEST_STATE.STATE_INT_START_REQUEST;
                    requestTimerRunning = true;
                }

            } else{
                if(enableHighInt)
                {
                    if(highAdHandler != null)
                        highAdHandler.requestAd();
                }
                if(enableMedInt)
                {
                    if(medAdHandler != null)
                        medAdHandler.requestAd();
                }
                if(enableLowInt)
                {
                    if(lowAdHandler != null)
                        lowAdHandler.requestAd();
                }
            }
        }else{
            if(noMultiAdHandler != null)
                noMultiAdHandler.requestAd();
        }
    }

    /**
     * Starts the main-looper tick loop once: first tick after 100 ms, then every 20 ms while
     * updateStarted is true.
     */
    public void createUpdate() {
        if(!updateStarted){
            updateStarted = true;
            mainHandler = new Handler(Looper.getMainLooper());
            Log.d("MultiAdUnit", "createIntUpdate");
            updateRunnable = new Runnable() {
                // Set when the runnable is built, so the first tick reports about 100 ms of
                // elapsed time.
                private long lastTime = System.currentTimeMillis();
                @Override
                public void run()
                {
                    long currentTime = System.currentTimeMillis();
                    // Elapsed wall-clock milliseconds since the previous tick, the unit
                    // requestTimeoutMs uses.
                    float timeDiff = (float) (currentTime - lastTime);
                    lastTime = currentTime;

                    advanceRequestState(timeDiff);

                    if(updateStarted) {
                        mainHandler.postDelayed(this, 20);
                    }
                }
            };

            mainHandler.postDelayed(updateRunnable, 100);
        }

    }
    /**
     * Builds a per-tier report, e.g. "High:<reason>\nMed:\nLow:<reason>" when only medium has
     * loaded; a loaded tier gets an empty section after its label.
     */
    public String getIntLoadFailedMessage()
    {
        String msg = "";
        if(enableMultiAd){
            if(enableHighInt)
            {
                msg = msg + "High:";
                if(highAdHandler == null)
                {
                    msg =msg+ "Int High Ad not init";
                }else{
                    if(!highAdHandler.hasInterstitial())
                    {
                        msg =msg+ highAdHandler.getLoadFailedMessage();
                    }
                }
            }
            if(enableMedInt)
            {
                msg = msg + "\nMed:";
                if(medAdHandler == null)
                {
                    msg =msg+ "Int Med Ad not init";
                }else{
                    if(!medAdHandler.hasInterstitial())
                    {
                        msg =msg+ medAdHandler.getLoadFailedMessage();
                    }
                }
            }
            if(enableLowInt)
            {
                msg = msg + "\nLow:";
                if(lowAdHandler == null)
                {
                    msg =msg+ "Int Low Ad not init";
                }else{
                    if(!lowAdHandler.hasInterstitial())
                    {
                        msg =msg+ lowAdHandler.getLoadFailedMessage();
                    }
                }
            }
        }else {
            msg = msg + "NoMultiAd:";
            if (noMultiAdHandler == null) {
                msg = msg + "NoMulti Ad not init";
            } else {
                if (!noMultiAdHandler.hasInterstitial()) {
                    msg = msg + noMultiAdHandler.getLoadFailedMessage();
                }
            }
        }
        return msg;
    }

    /**
     * True if any enabled tier's handler has a loaded ad; a null handler counts as not ready.
     */
    public boolean isAdReady()
    {
        boolean ready = false;
        if(enableMultiAd){
            if(enableHighInt)
            {
                if(highAdHandler != null)
                {
                    ready = highAdHandler.hasInterstitial();
                }
            }
            if(enableMedInt)
            {
                if(medAdHandler != null)
                {
                    ready |= medAdHandler.hasInterstitial();
                }
            }
            if(enableLowInt)
            {
                if(lowAdHandler != null)
                {
                    ready |= lowAdHandler.hasInterstitial();
                }
            }
        }else {
            if (noMultiAdHandler != null) {
                ready = noMultiAdHandler.hasInterstitial();
            }
        }
        return ready;
    }

    /**
     * True if any enabled tier's handler is currently showing an ad.
     */
    public boolean isPlayingAd()
    {
        boolean isPlaying = false;
        if(enableMultiAd){
            if(enableHighInt) {
               isPlaying = highAdHandler.isPlayingAd();
            }
            if(enableMedInt) {
                isPlaying |= medAdHandler.isPlayingAd();
            }
            if(enableLowInt) {
                isPlaying |= lowAdHandler.isPlayingAd();
            }

        } else {
            isPlaying = noMultiAdHandler.isPlayingAd();
        }
        return isPlaying;
    }
    /**
     * Shows the ad chosen by selectBestInterstitial and passes on its fallback flag; in single
     * mode the call goes straight to noMultiAdHandler whatever was selected.
     */
    public void showInterstitial(String callbackName,String className,String callbackMethod, String adPlace)
    {
        SelectedAdUnit selectedAdUnit = selectBestInterstitial();
        if(enableMultiAd){
            // NONE and INT_NO_MULTI have no case, so with no loaded tier nothing is shown.
            switch (selectedAdUnit.adUnit)
            {
                case INT_HIGH:
                    Log.d("MultiAdUnit", "showInterstitial high");
                    if(enableHighInt)
                        highAdHandler.showInterstitial(callbackName,className,callbackMethod, adPlace, selectedAdUnit.isFallback);
                    break;
                case INT_MED:
                    Log.d("MultiAdUnit", "showInterstitial med");
                    if(enableMedInt)
                        medAdHandler.showInterstitial(callbackName,className,callbackMethod, adPlace, selectedAdUnit.isFallback);
                    break;
                case INT_LOW:
                    Log.d("MultiAdUnit", "showInterstitial low");
                    if(enableLowInt)
                        lowAdHandler.showInterstitial(callbackName,className,callbackMethod, adPlace, selectedAdUnit.isFallback);
                    break;
            }
        }else {
            noMultiAdHandler.showInterstitial(callbackName, className, callbackMethod, adPlace, selectedAdUnit.isFallback);
        }
    }

}
