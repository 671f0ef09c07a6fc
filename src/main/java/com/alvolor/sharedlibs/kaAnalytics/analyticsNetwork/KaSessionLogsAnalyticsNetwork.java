/*
 * Sends analytics events to the shared session log, passing each event's name, category and
 * metrics. One constructor uses a fixed name and is always enabled, and the other copies the name
 * and enabled flag from config. Every lifecycle, screen and location hook is empty.
 */
package com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork;

import android.app.Activity;

import dev.norvanex.app.AppActivity;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkConfigData;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkType;
import com.alvolor.sharedlibs.kaAnalytics.KaEvent;
import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;

public class KaSessionLogsAnalyticsNetwork extends KaAnalyticsNetwork
{
    /**
     * Use this when there is no config entry: the name is fixed and the network is always enabled.
     */
    public KaSessionLogsAnalyticsNetwork()
    {
        this.networkName = "kaSessionLog";
        this.isNetworkEnabled = true;
        this.networkType = KaAnalyticsNetworkType.ANALYTICS_NETWORK_KASESSION_LOG;
    }

    /**
     * A config with enable other than 1 gives a disabled network. A config that failed to parse
     * leaves networkName null.
     */
    public KaSessionLogsAnalyticsNetwork(KaAnalyticsNetworkConfigData analyticsConfigData)
    {
        this.networkName = analyticsConfigData.networkName;
        this.isNetworkEnabled = analyticsConfigData.isNetworkEnabled;
        this.networkType = KaAnalyticsNetworkType.ANALYTICS_NETWORK_KASESSION_LOG;
    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void doSomethingWithEvent(KaEvent kaEvent) {

    }

    @Override
    public void logScreenDidAppear(String screenName) {

    }

    @Override
    public void onLocationUpdated() {

    }

    @Override
    public void logEvent(KaEvent kaEvent) {
        // isNetworkEnabled is not checked here, so even a disabled network still writes events.
        // The session log is reached through the current activity reference and written
        // asynchronously.
        KaSessionLogs.getSharedInstance(AppActivity.getActivityRef()).logEventAsync(kaEvent.evntName, kaEvent.category, kaEvent.getMetricsData());
    }
}
