/*
 * Base type for each analytics adapter that KaAnalytics drives. KaAnalytics reads isNetworkEnabled
 * and networkType to decide which calls reach an adapter, and it sets delegate so the adapter can
 * report whether logging succeeded or failed. Subclasses must implement the event, screen,
 * location and activity lifecycle hooks, while the application pause, resume and quit hooks
 * default to doing nothing.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import android.app.Activity;

public abstract class KaAnalyticsNetwork {
    // All variables for the configuration of the network is here
    public boolean isInitialized;
    public boolean isNetworkEnabled;
    public String networkName;
    public KaAnalyticsNetworkType networkType;

    public String releaseApiKey;
    public String debugApiKey;

    public String configurationValue3;
    public String configurationValue4;
    public String enabledGEOs;

    public KaAnalyticsNetworkDelegate delegate;

    // Methods
    public abstract void doSomethingWithEvent(KaEvent event);

    public abstract void logEvent(KaEvent event);

    public abstract void onCreate(Activity self);
    public abstract void onDestroy(Activity self);
    public abstract void onResume(Activity self);
    public abstract void onPause(Activity self);

    public abstract void logScreenDidAppear(String screenName);

    public abstract void onLocationUpdated();

    public void onApplicationPause(){

    }
    public void onApplicationResume(){

    }
    public void onQuitting(){

    }
}
