package com.alvolor.sharedlibs.kaAnalytics;

/**
 * Told by a network whether logging an event worked.
 */
public interface KaAnalyticsNetworkDelegate {
    void analyticsNetworkDidFailToLog(KaAnalyticsNetwork network);

    void analyticsNetworkDidLog(KaAnalyticsNetwork network);
}
