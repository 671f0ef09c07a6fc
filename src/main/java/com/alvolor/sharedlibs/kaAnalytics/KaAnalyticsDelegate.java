package com.alvolor.sharedlibs.kaAnalytics;

/**
 * Told by KaAnalytics whether a network logged an event.
 */
public interface KaAnalyticsDelegate {
    void analyticsLogDidFail(KaAnalyticsNetwork network);

    void analyticsLogDidSucceed(KaAnalyticsNetwork network);
}
