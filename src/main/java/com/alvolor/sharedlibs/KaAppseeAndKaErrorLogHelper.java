/*
 * Reports each error both to the shared error log and as an analytics event limited to one
 * network; logExceptionStack also hands the exception to the error log, while the analytics event
 * carries only the key and the description.
 */
package com.alvolor.sharedlibs;

import com.alvolor.sharedlibs.kaAnalytics.KaAnalytics;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkType;
import com.alvolor.sharedlibs.kaAnalytics.KaEvent;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;

import java.util.HashMap;

public class KaAppseeAndKaErrorLogHelper {

    private static void logAppseeEvent(String errorKey, String errorValue){
        // The description goes under the single metric key "info" and the error key becomes the
        // event name, so each distinct key logs as its own event.
        HashMap appseeParameters = new HashMap();
        appseeParameters.put("info", errorValue);

        KaEvent appseeEvent = new KaEvent();
        appseeEvent.evntName = errorKey;
        appseeEvent.setMetricsData(appseeParameters);
        KaAnalytics.getSharedInstance().logEventWithAllowedNetworks(appseeEvent, KaAnalyticsNetworkType.ANALYTICS_NETWORK_APPSEE);
    }

    public static void logError(String aKey, String aErrorDescription) {
        KaErrorLog.getSharedInstance().logError(aKey, aErrorDescription);
        logAppseeEvent(aKey, aErrorDescription);
    }

    public static void logExceptionStack(String aKey, String aErrorDescription, Exception aException){
        KaErrorLog.getSharedInstance().logExceptionStack(aKey, aErrorDescription, aException);
        logAppseeEvent(aKey, aErrorDescription);
    }
}
