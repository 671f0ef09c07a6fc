/*
 * Holds Play Pass subscription state for the whole process, reconciling a status saved on the
 * native side with the live status from billing. getInstance() creates the single instance, and
 * initialize() loads flight settings and the saved status. Billing code then passes the live
 * result to setHasActivePlayPassSubscription() and calls checkForPlayPass(), which pushes any
 * change to the native side on the GL thread and copies the live value into the saved one. Until
 * that check has run, hasActivePlayPassSubscription() answers from the saved status. A secondary
 * check is offered only while no subscription is active, the flight flag enables it and it has not
 * been marked done.
 */
package com.alvolor.store;

import com.ixvotec.util.NativeUtil;
import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.utils.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Helper class to check for PlayPass subscription, caching the saved status.
 */
public class PlayPassManager {
    static PlayPassManager instance;
    static final Object lock = new Object();

    /**
     * Live status from billing; it stays false unless setHasActivePlayPassSubscription() is
     * called.
     */
    private boolean activeSubscription = false;
    /**
     * Set by checkForPlayPass(); switches hasActivePlayPassSubscription() from the saved status to
     * the live one.
     */
    private boolean hasChecked = false;
    private boolean secondaryCheckDone = false;
    private boolean secondaryCheckEnabled = false;
    private boolean savedPlayPassStatus = false;
    /**
     * Default interval, replaced from flight config in initialize().
     */
    private int secondaryPlayPassCheckInterval = 15;

    public static final String PLAYPASS_ID = "com.alvolor.pianotiles2gp.playpass";

    public static boolean isPlayPassId(String id) {
        // A null id throws NullPointerException here.
        if ( id.equals(PLAYPASS_ID)) {
            return true;
        }
        return false;
    }

    public static void logErrorLogs(Object self, String message) {
        logErrorLogs(self.getClass().getSimpleName(), message);
    }

    public static void logErrorLogs(String category, String message) {
    }

    public void checkForPlayPass() {
        logErrorLogs(this, "checkForPlayPass(): savedPlayPassStatus: " + savedPlayPassStatus + ", hasActivePlayPassSubscription: "+activeSubscription);

        // Set the live status before calling this: with its default of false, a saved true status
        // is treated as expired.
        if (savedPlayPassStatus && activeSubscription == false) {
            Log.e("playpass", "play pass expired?");
            logErrorLogs(this, "checkForPlayPass(): Status: Expired");
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeUtil.setPlayPassStatus(false);
                }

            });
            hasChecked = true;
        } else if (savedPlayPassStatus == false && activeSubscription == true) {
            Log.e("playpass", "saved status:"+savedPlayPassStatus+" hasactivesub:"+activeSubscription);
            logErrorLogs(this, "checkForPlayPass(): Status: Subscribed");
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeUtil.setPlayPassStatus(true);
                }

            });
            hasChecked = true;
        } else {
            Log.e("playpass", "has playpass, not expired saved status:"+savedPlayPassStatus+" hasactivesub:"+activeSubscription);
            logErrorLogs(this, "checkForPlayPass(): is called but did not set status to expired or subscribed. savedPlayPassStatus"+savedPlayPassStatus+", hasactivesub:"+activeSubscription);
            // Saved and live status agree, so the native side is only told that a check has
            // happened.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    NativeUtil.setHasCheckPlayPass();
                }

            });
        }

        // After this the two values match, so a repeat call with no new live status takes the last
        // branch.
        savedPlayPassStatus = activeSubscription;
        hasChecked = true;
    }

    public int getSecondaryPlayPassCheckInterval() {
        return secondaryPlayPassCheckInterval;
    }
    public boolean hasActivePlayPassSubscription() {
        if (hasChecked) {
            return activeSubscription;
        }
        // Before the first check, each call reads the native saved status again and overwrites the
        // cached copy.
        savedPlayPassStatus = NativeUtil.getSavedPlayPassStatus();
        Log.e("playpass", "hasn't finished setup yet, but we detected we have playpass:"+savedPlayPassStatus);
        return savedPlayPassStatus;
    }
    public boolean hasCheckedPlayPassStatus() {
        return  hasChecked;
    }

    public void initialize() {
        loadFlightValues();
        savedPlayPassStatus = NativeUtil.getSavedPlayPassStatus();
    }

    public void setHasActivePlayPassSubscription(boolean hasActivePlayPassSubscription) {
        activeSubscription = hasActivePlayPassSubscription;
    }

    public void setHasDoneSecondaryPlayPassCheck(boolean hasDoneSecondaryPlayPassCheck) {
        Log.e("PlayPassManager", "setHasDoneSecondaryPlayPassCheck");
        secondaryCheckDone = hasDoneSecondaryPlayPassCheck;
    }

    public boolean shouldDoSecondaryPlayPassCheck() {
        Log.e("PlayPassManager", "shouldDoSecondaryPlayPassCheck(): " +
                "hasActiveSub:"+ (hasActivePlayPassSubscription() == false) +
                " secondaryCheckEnabled:" + secondaryCheckEnabled +
                " hasDoneSecondaryCheck:"+ (secondaryCheckDone == false));
        // Before the first check, the active test here uses the saved status rather than the live
        // one.
        return !hasActivePlayPassSubscription() && secondaryCheckEnabled && !secondaryCheckDone;
    }

    private void loadFlightValues() {
        secondaryCheckEnabled = FlightHelper.getFlightValue("EnableFeatures", "EnableSecondaryPlayPassCheck","value", true);
        secondaryPlayPassCheckInterval = FlightHelper.getFlightValue(
                "GameConfig",
                "PlayPassDoubleCheckInterval",
                "value",
                15
        );
    }

    public static PlayPassManager getInstance() {
        if (instance == null) {
            // else, one thread gets into synchronized block and
            // other threads block outside.
            synchronized (PlayPassManager.class) {
                // Check again as multiple threads
                // can reach above step
                if (instance == null) {
                    instance = new PlayPassManager();
                    instance.initialize();
                }
            }
        }
        return instance;
    }
}
