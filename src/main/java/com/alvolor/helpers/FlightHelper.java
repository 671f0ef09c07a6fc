/*
 * Thin static front to NativeUtil's flight configuration. Each getFlightValue overload forwards a
 * table, key, column and default to the NativeUtil getter for its type, and getFlightTableData
 * fetches a whole table as text. The nested classes hold table, key and column name strings so
 * callers don't spell them by hand.
 */
package com.alvolor.helpers;

import com.ixvotec.util.NativeUtil;

public class FlightHelper {
    /**
     * Java picks the overload from the static type of defaultValue: a literal 1600 reads through
     * the int getter, 1600.0 through the double one and 1600f through the float one, while a null
     * default can only match the String overload.
     */
    public static double getFlightValue(String table, String Key, String Column, double defaultValue)
    {
        return NativeUtil.getFlightValueDouble(table, Key, Column, defaultValue);
    }
    public static float getFlightValue(String table, String Key, String Column, float defaultValue)
    {
        return NativeUtil.getFlightValueFloat(table, Key, Column, defaultValue);
    }
    public static int getFlightValue(String table, String Key, String Column, int defaultValue)
    {
        return NativeUtil.getFlightValueInt(table, Key, Column, defaultValue);
    }
    public static String getFlightValue(String table, String Key, String Column, String defaultValue)
    {
        return NativeUtil.getFlightValueString(table, Key, Column, defaultValue);
    }
    public static boolean getFlightValue(String table, String Key, String Column, boolean defaultValue)
    {
        return NativeUtil.getFlightValueBool(table, Key, Column, defaultValue);
    }
    /**
     * Returns the table as raw text; DeviceSegmentation parses SLEDDevices as a JSON object and
     * treats null, empty or the text null as no data.
     */
    public static String getFlightTableData(String table){
        return NativeUtil.getFlightTableData(table);
    }
    /**
     * Names for the table argument; GoogleCMPManager also passes the literal GoogleCMPConfig,
     * which has no constant here.
     */
    public static class FlightTable
    {
        public static final String GameConfig = "GameConfig";
        public static final String EnableFeatures = "EnableFeatures";
        public static final String IapUSDConfig = "IapUSDConfig";
        public static final String IapConfig = "IapConfig";
        public static final String PNXLoggingConfig = "PNXLoggingConfig";
        public static final String SLEDDevices = "SLEDDevices";
    }
    public static class FlightKey
    {
        public static final String EnableSubscriptionFail = "EnableSubscriptionFail";
        public static final String EnableSubscriptionAttempt = "EnableSubscriptionAttempt";
        public static final String EnableSubscriptionTrialSuccess = "EnableSubscriptionTrialSuccess";
        public static final String EnableSubscriptionSuccess = "EnableSubscriptionSuccess";
        public static final String TenjinIapLogging = "tenjinIAPLogging";
        public static final String TenjinSubLogging = "tenjinSubLogging";
        public static final String EnableOldIAP = "EnableOldIAP";
        public static final String IapVerifyBeforeUserReward = "IapVerifyBeforeUserReward";
        public static final String IapLogToAnalytics = "IapLogToAnalytics";
        public static final String IapIsServerVerify = "IapIsServerVerify";
        public static final String EnableIAPSuccess = "EnableIAPSuccess";
        public static final String EnableIAPAttempt = "EnableIAPAttempt";
        public static final String EnableIAPFail = "EnableIAPFail";
        public static final String EnableIapLogToTenjin = "EnableIapLogToTenjin";

    }
    /**
     * Column name passed by every lookup in DeviceSegmentation and GoogleCMPManager.
     */
    public static class FlightColumn
    {
        public static final String value = "value";
    }
}
