/*
 * Keeps consent-related settings as static fields shared across the whole process. Each field has
 * a default in its initializer and a matching static getter and setter. Every setter overwrites
 * its value at once without checks, so any later getter call returns the new value. The two reshow
 * intervals are stored in milliseconds but set in hours, while the loading timeout is set and read
 * in milliseconds.
 */
package com.alvolor.shared.consent;

public class KaCMPConfig {
    private static boolean enableCMPConsent = true;
    private static boolean defaultConsent = true;
    private static boolean defaultDoNotSell = false;
    private static boolean cmpOptIn = true;
    private static boolean cmpOptOut = true;
    private static boolean cmpOptOutRequestAd = true;
    private static int cmpConsentSuccessId = 755;
    /**
     * Default is 8760 hours in milliseconds (8760 × 3,600,000). The setter below can only replace
     * it with a whole number of hours.
     */
    private static long cmpConsentYesReshowMiliSec = 31536000000L;
    /**
     * Default is 720 hours in milliseconds (720 × 3,600,000 = 2,592,000,000).
     */
    private static long cmpConsentNoReshowMiliSec = 2592000000L;
    /**
     * Comma-separated lowercase two-letter codes with no spaces. The setter replaces the whole
     * string as given, without splitting or checking it.
     */
    private static String cmpGeoListStr = "at,be,bg,hr,cy,cz,dk,ee,fi,fr,de,gr,hu,is,ie,it,lv,li,lt,lu,mt,nl,no,pl,pt,ro,sk,si,es,se,gb,gr";
    private static boolean googleMedEUActive = true;
    /**
     * Timeout in milliseconds. Unlike the reshow intervals, its setter takes milliseconds
     * directly.
     */
    private static int cmpLoadingTimeOutMilis = 5000;
    private static boolean enableMax = false;
    private static boolean tenjinUsingCMP = false;

    public static long getCMPConsentNoReshowMiliSec() {
        return cmpConsentNoReshowMiliSec;
    }

    public static int getCMPConsentSuccessId() {
        return cmpConsentSuccessId;
    }

    public static long getCMPConsentYesReshowMiliSec() {
        return cmpConsentYesReshowMiliSec;
    }

    public static int getCMPLoadingTimeOutMilis() {
        return cmpLoadingTimeOutMilis;
    }

    public static boolean getCMPOptIn() {
        return cmpOptIn;
    }

    public static boolean getCMPOptOut() {
        return cmpOptOut;
    }

    public static boolean getCMPOptOutRequestAd() {
        return cmpOptOutRequestAd;
    }

    public static String getCmpGeoListStr() {
        return cmpGeoListStr;
    }

    public static boolean getDefaultConsent() {
        return defaultConsent;
    }

    public static boolean getDefaultDoNotSell() {
        return defaultDoNotSell;
    }

    public static boolean getEnableCMPConsent() {
        return enableCMPConsent;
    }

    public static boolean getEnableMax() {
        return enableMax;
    }

    public static boolean getGoogleMedEUActive() {
        return googleMedEUActive;
    }

    public static boolean getTenjinUsingCMP() {
        return tenjinUsingCMP;
    }

    /**
     * Converts hours to milliseconds. The long literal makes the multiplication use long
     * arithmetic, so values past the int maximum do not overflow: 720 hours gives 2,592,000,000. A
     * negative argument is stored as a negative interval.
     */
    public static void setCMPConsentNoReshowMiliSec(int hours) {
        cmpConsentNoReshowMiliSec = hours * 3600000L;
    }

    public static void setCMPConsentSuccessId(int cmpConsentSuccessId) {
        KaCMPConfig.cmpConsentSuccessId = cmpConsentSuccessId;
    }

    /**
     * Same hours-to-milliseconds conversion as the no-reshow setter: 8760 gives 31,536,000,000,
     * which is the default.
     */
    public static void setCMPConsentYesReshowMiliSec(int hours) {
        cmpConsentYesReshowMiliSec = hours * 3600000L;
    }

    /**
     * A null argument is stored as is, and the getter then returns null.
     */
    public static void setCMPGeoListStr(String cmpGeoListStr) {
        KaCMPConfig.cmpGeoListStr = cmpGeoListStr;
    }

    public static void setCMPLoadingTimeOutMilis(int cmpLoadingTimeOutMilis) {
        KaCMPConfig.cmpLoadingTimeOutMilis = cmpLoadingTimeOutMilis;
    }

    public static void setCMPOptIn(boolean cmpOptIn) {
        KaCMPConfig.cmpOptIn = cmpOptIn;
    }

    public static void setCMPOptOut(boolean cmpOptOut) {
        KaCMPConfig.cmpOptOut = cmpOptOut;
    }

    public static void setCMPOptOutRequestAd(boolean cmpOptOutRequestAd) {
        KaCMPConfig.cmpOptOutRequestAd = cmpOptOutRequestAd;
    }

    public static void setDefaultConsent(boolean defaultConsent) {
        KaCMPConfig.defaultConsent = defaultConsent;
    }

    public static void setDefaultDoNotSell(boolean defaultDoNotSell) {
        KaCMPConfig.defaultDoNotSell = defaultDoNotSell;
    }

    public static void setEnableCMPConsent(boolean enableCMPConsent) {
        KaCMPConfig.enableCMPConsent = enableCMPConsent;
    }

    public static void setEnableMax(boolean enableMax) {
        KaCMPConfig.enableMax = enableMax;
    }

    public static void setGoogleMedEUActive(boolean googleMedEUActive) {
        KaCMPConfig.googleMedEUActive = googleMedEUActive;
    }

    public static void setTenjinUsingCMP(boolean tenjinUsingCMP) {
        KaCMPConfig.tenjinUsingCMP = tenjinUsingCMP;
    }
}
