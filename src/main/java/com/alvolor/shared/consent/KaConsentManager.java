/*
 * A static facade that holds one GoogleCMPManager and forwards calls to it. Every method does
 * nothing or returns false until initialize has created the manager. setActivity must come before
 * initialize, because initialize hands the current weak reference to Init. A later setActivity
 * replaces only this class's reference and leaves the manager's unchanged.
 */
package com.alvolor.shared.consent;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class KaConsentManager {
    private static WeakReference activityRef = new WeakReference<Activity>(null);
    /**
     * Package-private and created once by initialize. A null value makes every forwarding method a
     * no-op.
     */
    static  GoogleCMPManager cmpManager = null;

    public static boolean IsEUGoogleActive() {
        if (cmpManager != null) {
            return cmpManager.IsEUGoogleActive();
        }
        return false;
    }

    public static boolean IsInCMPGeoList() {
        if (cmpManager != null) {
            return cmpManager.IsInCMPGeoList();
        }
        return false;
    }

    public static boolean canShowConsent() {
        if  (cmpManager != null   ) {
            return  ((GoogleCMPManager) cmpManager).ShouldShowUMPPrivacyInSetting();
        }
        return false;
    }

    /**
     * The manager picks the CCPA or GDPR flow by country.
     */
    public static void getAndShowConsent(boolean _forceShow) {
        if (cmpManager != null) {
            cmpManager.getUMPConsent(_forceShow);
        }
    }

    public static GoogleCMPManager getmGoogleCMP() {
        return cmpManager;
    }

    /**
     * Later calls do nothing, so they do not pass on a newer activity.
     */
    public static void initialize() {
        if (cmpManager == null) {
            cmpManager = new GoogleCMPManager();
            cmpManager.Init(activityRef);
        }
    }

    /**
     * LevelPlay took the place of AppLovin MAX as the other mediator, so the same flight flag
     * (_enableMax of setFlightConfig) turns it on.
     */
    public static boolean isEnableLevelPlay() {
        return isEnableMax();
    }

    public static boolean isEnableMax() {
        if (cmpManager != null) {
            return cmpManager.isEnableMax();
        }
        return false;
    }

    /**
     * The LGPD opt-out is stored first, then the CCPA, COPPA and LGPD signals are all pushed
     * again.
     */
    public static void optOutLGPD() {
        if (cmpManager != null) {
            cmpManager.setUserLGPDConsent(false);
            cmpManager.updateCCPAConsent();
            cmpManager.updateCOPPAConsent();
            cmpManager.updateLGPDConsent();
        }
    }

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * optOut is stored as the permanent CCPA opt-out before the three signals are pushed again.
     */
    public static void setConsent(boolean optOut) {
        if (cmpManager != null) {
            cmpManager.setUserCCPAConsent(optOut);
            cmpManager.updateCCPAConsent();
            cmpManager.updateCOPPAConsent();
            cmpManager.updateLGPDConsent();
        }
    }

    public static void setFlightConfig(boolean _cmpEnabled, boolean _defaultConsent, boolean _defaultCcpaOptOut, int _vendorId, int _consentExpiryHours, int _nonConsentExpiryHours, String _cmpGeoList, boolean _euGoogleEnabled, int _cmpLoadingTimeoutMillis, boolean _enableMax, boolean _flightConfigFlag) {
        if (cmpManager != null) {
            cmpManager.setFlightConfig(_cmpEnabled,  _defaultConsent,  _defaultCcpaOptOut,  _vendorId,  _consentExpiryHours,  _nonConsentExpiryHours,  _cmpGeoList,  _euGoogleEnabled,  _cmpLoadingTimeoutMillis,  _enableMax, _flightConfigFlag);
        }
    }

    public static void showConsent() {
                if (cmpManager != null) {
                    // Passing true makes a form that has not loaded yet appear once it loads.
                    cmpManager.showUMPPopup(true);
        }
    }

    public static void updateCCPAConsent() {
        if (cmpManager != null) {
            cmpManager.updateCCPAConsent();
        }
    }

    public static void updateCOPPAConsent() {
        if (cmpManager != null) {
            cmpManager.updateCOPPAConsent();
        }
    }

    public static void updateLGPDConsent() {
        if (cmpManager != null) {
            cmpManager.updateLGPDConsent();
        }
    }
}
