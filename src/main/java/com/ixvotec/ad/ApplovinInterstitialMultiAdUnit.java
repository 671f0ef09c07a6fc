/*
 * Manages interstitial ads across several ad units, each backed by an ApplovinInterstitialHandler.
 * It loads them, reports whether one is ready and shows the best loaded one. Remote flight values
 * read in the constructor choose one of two modes: a single non-multi unit, or up to three tiers
 * (high, med, low). createIntAdListener must run first to build the handlers, which
 * createInterstitialAd then asks to load. Loading is either all tiers at once or staggered, one
 * tier at a time, by a main-thread timer loop that drives updateRequestState. showInterstitial
 * picks a handler through selectInterstitial and passes the placement details plus the fallback
 * flag to it.
 */
package com.ixvotec.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import com.alvolor.helpers.FlightHelper;

import java.util.ArrayList;
import java.util.List;

public class ApplovinInterstitialMultiAdUnit {
    public static final String interstitialNoMultiAdKey = "YOUR_NO_MULTI_INTERSTITIAL_AD_UNIT_ID";
    public static final String interstitialHighAdKey = "YOUR_HIGH_INTERSTITIAL_AD_UNIT_ID";
    public static final String interstitialMedAdKey = "YOUR_MED_INTERSTITIAL_AD_UNIT_ID";
    public static final String interstitialLowAdKey = "YOUR_LOW_INTERSTITIAL_AD_UNIT_ID";


    /**
     * Identifies which unit to show; NONE is what selectInterstitial returns when no handler has a
     * loaded ad, and showInterstitial then shows nothing in multi mode.
     */
    public enum ESHOW_INT_AD_UNIT {
        NONE,
        INT_LOW,
        INT_MED,
        INT_HIGH,
        INT_NO_MULTI,
    }

    /**
     * Result of selectInterstitial: the chosen unit and whether it was picked because its handler
     * reported a fallback network.
     */
    class SelectedInterstitial {
        ESHOW_INT_AD_UNIT adUnit;
        boolean isFallback;

        SelectedInterstitial() {
            adUnit = ESHOW_INT_AD_UNIT.NONE;
            isFallback = false;
        }
    }

    private ApplovinInterstitialHandler noMultiHandler = null;
    private ApplovinInterstitialHandler highHandler = null;
    private ApplovinInterstitialHandler medHandler = null;
    private ApplovinInterstitialHandler lowHandler = null;
    /**
     * When false, only noMultiHandler is used, and the tier flags below are never read from flight
     * values, so they stay false.
     */
    private boolean multiAdEnabled = false;

    private boolean enableHigh = false;
    private boolean enableMed = false;
    private boolean enableLow = false;
    /**
     * True makes createInterstitialAd load tiers one after another through the state machine
     * instead of requesting all enabled tiers at once.
     */
    private boolean staggeredInt = false;
    /**
     * Per-tier wait in milliseconds before the staggered loader gives up and moves to the next
     * tier; compared against requestTimer, which also counts milliseconds.
     */
    private int loadAdTimeoutMs = 5000;

    private Handler mainHandler;
    private Runnable updateRunnable;

    /**
     * Holds each created handler at most once, in creation order (high, med, low, or just
     * noMulti); selectInterstitial scans it in this order, so on equal revenue the earlier tier
     * wins.
     */
    private List handlers = new ArrayList();
    /**
     * Guards createUpdate so only one self-rescheduling runnable is ever posted.
     */
    private boolean updateStarted = false;

    /**
     * True while a staggered load cycle runs; updateRequestState does nothing while it is false.
     */
    private boolean requesting = false;

    private EINT_REQUEST_STATE requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
    /**
     * Milliseconds since the current tier's request was issued, accumulated from the update loop's
     * tick deltas.
     */
    private float requestTimer = 0.0f;

    public enum EINT_REQUEST_STATE {
        STATE_INT_IDLE,
        STATE_INT_START_REQUEST,
        STATE_INT_HIGH_REQUEST_START,
        STATE_INT_HIGH_REQUESTED,
        STATE_INT_MED_REQUEST_START,
        STATE_INT_MED_REQUESTED,
        STATE_INT_LOW_REQUEST_START,
        STATE_INT_LOW_REQUESTED,
    }

    /**
     * Reads the mode from flight config, with fallback defaults: multi on, every tier on,
     * staggered off and a 5 second timeout. A config value of 8 gives loadAdTimeoutMs = 8000.
     */
    public ApplovinInterstitialMultiAdUnit() {
        multiAdEnabled = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdInt", "value", true);
        if (multiAdEnabled) {
            enableHigh = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdIntHigh", "value", true);
            enableMed = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdIntMed", "value", true);
            enableLow = FlightHelper.getFlightValue("MultiAdConfig", "EnableMultiAdIntLow", "value", true);
            staggeredInt = FlightHelper.getFlightValue("MultiAdConfig", "MultiAdUnitStaggeredInt", "value", false);
            int loadAdTimeout = FlightHelper.getFlightValue("MultiAdConfig", "MultiAdUnitLoadAdTimerInt", "value", 5);
            loadAdTimeoutMs = loadAdTimeout * 1000;
        }
    }

    // Picks the loaded handler with the highest revenue; a loaded fallback network is taken at once.
    private SelectedInterstitial selectInterstitial() {
        // Starts as NONE with no fallback, so it is returned unchanged when no handler holds a
        // loaded interstitial.
        SelectedInterstitial selectedInterstitial = new SelectedInterstitial();


        ApplovinInterstitialHandler currentBestHandler = null;
        for (ApplovinInterstitialHandler handler : (List<ApplovinInterstitialHandler>) handlers) {
            if (!handler.hasInterstitial()) {
                continue;
            }
            // A loaded handler on a fallback network ends the scan at once, even when a later
            // handler would report higher revenue.
            boolean temp = handler.getIsFallbackNetwork();
            if (temp) {
                currentBestHandler = handler;
                selectedInterstitial.isFallback = true;
                break;
            }
            if (currentBestHandler == null) {
                currentBestHandler = handler;
            } else {
                // If either side lacks loaded ad info, revenue cannot be compared, so the current
                // best is kept and the scan moves on.
                if (currentBestHandler.getLoadedAdInfo() == null || handler.getLoadedAdInfo() == null) {
                    continue;
                }
                boolean targetIsMeta = currentBestHandler.getIsFallbackNetwork();
                Log.d("MultiAdUnit", " temp:" + temp + " revenue:" + handler.getLoadedAdInfo().getRevenue() + " \ntargetIsMeta:" + targetIsMeta + " revenue:" + currentBestHandler.getLoadedAdInfo().getRevenue());
                // Strict comparison, so a tie keeps the earlier handler. Example: high reports
                // 0.002 and med 0.005, so med becomes best; low at 0.005 would not replace it.
                if (handler.getLoadedAdInfo().getRevenue() > currentBestHandler.getLoadedAdInfo().getRevenue()) {
                    currentBestHandler = handler;
                }
            }
        }
        // Maps the chosen handler back to its unit by reference identity with the tier fields.
        if (currentBestHandler != null) {
            if (currentBestHandler == lowHandler) {
                selectedInterstitial.adUnit = ESHOW_INT_AD_UNIT.INT_LOW;
            } else if (currentBestHandler == medHandler) {
                selectedInterstitial.adUnit = ESHOW_INT_AD_UNIT.INT_MED;
            } else if (currentBestHandler == highHandler) {
                selectedInterstitial.adUnit = ESHOW_INT_AD_UNIT.INT_HIGH;
            } else if (currentBestHandler == noMultiHandler) {
                selectedInterstitial.adUnit = ESHOW_INT_AD_UNIT.INT_NO_MULTI;
                // The non-multi unit is never reported as fallback, even if it was chosen by the
                // fallback branch above.
                selectedInterstitial.isFallback = false;
            }
        }

        Log.d("MultiAdUnit", "curIntAdUnit:" + selectedInterstitial.adUnit.toString());
        return selectedInterstitial;
    }

    // Staggered loading: requests high, then med, then low, moving on when a request times out.
    private void updateRequestState(float deltaTime) {
        // Driven every tick by the update runnable, but it does work only between
        // createInterstitialAd starting a cycle and the IDLE state ending it.
        if (!requesting) {
            return;
        }

        requestTimer += deltaTime;
        Log.d("MultiAdUnit", "INT fRequestTimer:" + requestTimer);

        // Each tick advances at most one state. A tier whose ad is already loaded, or that loads
        // while waiting, ends the cycle, so lower tiers are requested only after higher ones time
        // out. Example with a 5000 ms timeout: high requested at 0, still empty when the timer
        // reaches 5000, next tick moves to med start, the tick after requests med and resets the
        // timer.
        switch (requestState) {
            case STATE_INT_START_REQUEST: {
                Log.d("MultiAdUnit", "STATE_INT_START_REQUEST fRequestTimer:" + requestTimer);
                // Enters at the highest enabled tier; with no tier enabled the cycle goes straight
                // to IDLE.
                if (enableHigh) {
                    requestState = EINT_REQUEST_STATE.STATE_INT_HIGH_REQUEST_START;
                } else if (enableMed) {
                    requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                } else if (enableLow) {
                    requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                } else {
                    requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                }
            }
            break;
            case STATE_INT_HIGH_REQUEST_START: {
                Log.d("MultiAdUnit", "STATE_INT_HIGH_REQUEST_START fRequestTimer:" + requestTimer);
                // A null handler, meaning the tier was never created, skips directly to the next
                // tier's start state.
                if (highHandler != null) {
                    if (highHandler.hasInterstitial()) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    } else {
                        requestState = EINT_REQUEST_STATE.STATE_INT_HIGH_REQUESTED;
                        // The timer restarts at each request, so every tier gets its own full
                        // timeout.
                        requestTimer = 0.0f;
                        highHandler.requestAd();
                    }
                } else {
                    requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                }
            }
            break;
            case STATE_INT_HIGH_REQUESTED: {
                if (highHandler != null) {
                    if (highHandler.hasInterstitial()) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    } else if (requestTimer >= loadAdTimeoutMs) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                    }
                } else {
                    requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUEST_START;
                }
            }
            break;
            case STATE_INT_MED_REQUEST_START: {
                Log.d("MultiAdUnit", "STATE_INT_MED_REQUEST_START fRequestTimer:" + requestTimer);
                if (medHandler != null) {
                    if (medHandler.hasInterstitial()) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    } else {
                        requestState = EINT_REQUEST_STATE.STATE_INT_MED_REQUESTED;
                        requestTimer = 0.0f;
                        medHandler.requestAd();
                    }
                } else {
                    requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                }
            }
            break;
            case STATE_INT_MED_REQUESTED: {
                if (medHandler != null) {
                    if (medHandler.hasInterstitial()) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    } else if (requestTimer >= loadAdTimeoutMs) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                    }
                } else {
                    requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUEST_START;
                }
            }
            break;
            case STATE_INT_LOW_REQUEST_START: {
                Log.d("MultiAdUnit", "STATE_INT_LOW_REQUEST_START fRequestTimer:" + requestTimer);
                if (lowHandler != null) {
                    if (lowHandler.hasInterstitial()) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    } else {
                        requestState = EINT_REQUEST_STATE.STATE_INT_LOW_REQUESTED;
                        requestTimer = 0.0f;
                        lowHandler.requestAd();
                    }
                } else {
                    // Low is the last tier, so a missing low handler ends the cycle instead of
                    // moving on.
                    requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                }
            }
            break;
            case STATE_INT_LOW_REQUESTED: {
                if (lowHandler != null) {
                    if (lowHandler.hasInterstitial()) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    } else if (requestTimer >= loadAdTimeoutMs) {
                        requestState = EINT_REQUEST_STATE.STATE_INT_IDLE;
                    }
                }
            }
            break;
            case STATE_INT_IDLE: {
                Log.d("MultiAdUnit", "STATE_INT_IDLE");
                // Clearing requesting here lets the next createInterstitialAd start a fresh cycle
                // from STATE_INT_START_REQUEST.
                requesting = false;
                requestTimer = 0.0f;
            }
            break;
            default:
                break;
        }
    }

    /**
     * Must run before createInterstitialAd, isAdReady, isPlayingAd or showInterstitial, because
     * those rely on the handlers built here. Repeat calls are harmless: each handler is built and
     * registered for activity lifecycle callbacks once, and the contains checks keep handlers free
     * of duplicates.
     */
    public void createIntAdListener(ApplovinManager applovinManager) {
        if (multiAdEnabled) {
            if (enableHigh) {
                if (highHandler == null) {
                    highHandler = new ApplovinInterstitialHandler();
                    GameApp.getInstance().registerActivityLifecycleCallbacks(highHandler);
                    highHandler.b(applovinManager, interstitialHighAdKey, ESHOW_INT_AD_UNIT.INT_HIGH);
                }
                if (!handlers.contains(highHandler)) {
                    handlers.add(highHandler);
                }
            }
            if (enableMed) {
                if (medHandler == null) {
                    medHandler = new ApplovinInterstitialHandler();
                    GameApp.getInstance().registerActivityLifecycleCallbacks(medHandler);
                    medHandler.b(applovinManager, interstitialMedAdKey, ESHOW_INT_AD_UNIT.INT_MED);
                }
                if (!handlers.contains(medHandler)) {
                    handlers.add(medHandler);
                }
            }
            if (enableLow) {
                if (lowHandler == null) {
                    lowHandler = new ApplovinInterstitialHandler();
                    GameApp.getInstance().registerActivityLifecycleCallbacks(lowHandler);
                    lowHandler.b(applovinManager, interstitialLowAdKey, ESHOW_INT_AD_UNIT.INT_LOW);
                }
                if (!handlers.contains(lowHandler)) {
                    handlers.add(lowHandler);
                }
            }
        } else {
            if (noMultiHandler == null) {
                noMultiHandler = new ApplovinInterstitialHandler();
                GameApp.getInstance().registerActivityLifecycleCallbacks(noMultiHandler);
                noMultiHandler.b(applovinManager, interstitialNoMultiAdKey, ESHOW_INT_AD_UNIT.INT_NO_MULTI);
            }
            if (!handlers.contains(noMultiHandler)) {
                handlers.add(noMultiHandler);
            }
        }
    }

    /**
     * In staggered mode this starts a cycle only from IDLE, so calls during a running cycle are
     * ignored. Otherwise it asks every enabled and created tier to load at the same time and
     * leaves the choice to selectInterstitial at show time.
     */
    public void createInterstitialAd() {
        if (multiAdEnabled) {
            if (staggeredInt) {
                Log.d("MultiAdUnit", "createInterstitialAd oRequestState:" + requestState.toString());


                // Ensures the tick loop that drives updateRequestState exists before the state
                // machine is armed.
                createUpdate();
                if (requestState == EINT_REQUEST_STATE.STATE_INT_IDLE) {
                    requestState = EINT_REQUEST_STATE.STATE_INT_START_REQUEST;
                    requesting = true;
                }
            } else {
                if (enableHigh) {
                    if (highHandler != null) {
                        highHandler.requestAd();
                    }
                }
                if (enableMed) {
                    if (medHandler != null) {
                        medHandler.requestAd();
                    }
                }
                if (enableLow) {
                    if (lowHandler != null) {
                        lowHandler.requestAd();
                    }
                }
            }
        } else {
            if (noMultiHandler != null) {
                noMultiHandler.requestAd();
            }
        }
    }

    /**
     * Runs once. It posts a runnable on the main looper that first fires after 100 ms and then
     * every 20 ms while updateStarted stays true. Each run passes the real elapsed milliseconds to
     * updateRequestState.
     */
    public void createUpdate() {
        if (!updateStarted) {
            updateStarted = true;
            mainHandler = new Handler(Looper.getMainLooper());
            Log.d("MultiAdUnit", "createIntUpdate");
            updateRunnable = new Runnable() {
                // Set when the runnable is created, so the first delta covers the initial 100 ms
                // delay.
                private long lastTimeMillis = System.currentTimeMillis();

                @Override
                public void run() {
                    long currTimeMillis = System.currentTimeMillis();
                    float deltaTime = (float) (currTimeMillis - lastTimeMillis);
                    lastTimeMillis = currTimeMillis;

                    updateRequestState(deltaTime);
                    if (updateStarted) {
                        // Reposting from inside run keeps the loop going without a timer thread;
                        // all state changes therefore happen on the main thread.
                        mainHandler.postDelayed(this, 20);
                    }
                }
            };
            mainHandler.postDelayed(updateRunnable, 100);
        }
    }

    /**
     * Builds a diagnostic string with one label per enabled tier. After each label it adds "not
     * init" text, the handler's failure message, or nothing if an ad is loaded. Example: high
     * loaded, med failed, low not created gives "High:\nMed:<med message>\nLow:Int Low Ad not
     * init".
     */
    public String getIntLoadFailedMessage() {
        String info = "";
        if (multiAdEnabled) {
            if (enableHigh) {
                info += "High:";
                if (highHandler == null) {
                    info += "Int High Ad not init";
                } else if (!highHandler.hasInterstitial()) {
                    info += highHandler.getLoadFailedMessage();
                }
            }
            if (enableMed) {
                info += "\nMed:";
                if (medHandler == null) {
                    info += "Int Med Ad not init";
                } else if (!medHandler.hasInterstitial()) {
                    info += medHandler.getLoadFailedMessage();
                }
            }
            if (enableLow) {
                info += "\nLow:";
                if (lowHandler == null) {
                    info += "Int Low Ad not init";
                } else if (!lowHandler.hasInterstitial()) {
                    info += lowHandler.getLoadFailedMessage();
                }
            }
        } else {
            info += "NoMultiAd:";
            if (noMultiHandler == null) {
                info += "NoMulti Ad not init";
            } else if (!noMultiHandler.hasInterstitial()) {
                info += noMultiHandler.getLoadFailedMessage();
            }
        }
        return info;
    }

    /**
     * True if any enabled, created tier holds a loaded interstitial; false when no handler exists
     * yet.
     */
    public boolean isAdReady() {
        boolean isReady = false;
        if (multiAdEnabled) {
            if (enableHigh) {
                if (highHandler != null) {
                    isReady = highHandler.hasInterstitial();
                }
            }
            if (enableMed) {
                if (medHandler != null) {
                    isReady |= medHandler.hasInterstitial();
                }
            }
            if (enableLow) {
                if (lowHandler != null) {
                    isReady |= lowHandler.hasInterstitial();
                }
            }
        } else {
            if (noMultiHandler != null) {
                isReady = noMultiHandler.hasInterstitial();
            }
        }
        return isReady;
    }

    /**
     * ORs the playing state of every enabled tier; this reaches each enabled handler directly, so
     * createIntAdListener must have built them.
     */
    public boolean isPlayingAd() {
        boolean isPlaying = false;
        if (multiAdEnabled) {
            if (enableHigh) {
                isPlaying = highHandler.isPlayingAd();
            }
            if (enableMed) {
                isPlaying |= medHandler.isPlayingAd();
            }
            if (enableLow) {
                isPlaying |= lowHandler.isPlayingAd();
            }
        } else {
            isPlaying = noMultiHandler.isPlayingAd();
        }
        return isPlaying;
    }

    public void showInterstitial(final String posId,
                                 final String tag, final String from, final String action) {
        // Selection happens before the mode check, so in multi mode the highest-revenue or
        // fallback handler is shown, and NONE shows nothing.
        SelectedInterstitial selectedInterstitial = selectInterstitial();
        if (multiAdEnabled) {
            switch (selectedInterstitial.adUnit) {
                case INT_HIGH: {
                    Log.d("MultiAdUnit", "showInterstitial high");
                    if (enableHigh) {
                        highHandler.showInterstitial(posId, tag, from, action, selectedInterstitial.isFallback);
                    }
                }
                break;
                case INT_MED: {
                    Log.d("MultiAdUnit", "showInterstitial med");
                    if (enableMed) {
                        medHandler.showInterstitial(posId, tag, from, action, selectedInterstitial.isFallback);
                    }
                }
                break;
                case INT_LOW: {
                    Log.d("MultiAdUnit", "showInterstitial low");
                    if (enableLow) {
                        lowHandler.showInterstitial(posId, tag, from, action, selectedInterstitial.isFallback);
                    }
                }
                break;
                default:
                    break;
            }
        } else {
            // In non-multi mode the single handler is asked to show whether or not selection found
            // it loaded.
            noMultiHandler.showInterstitial(posId, tag, from, action, selectedInterstitial.isFallback);
        }
    }
}
