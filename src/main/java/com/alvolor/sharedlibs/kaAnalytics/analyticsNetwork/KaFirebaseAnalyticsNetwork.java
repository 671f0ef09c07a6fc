/*
 * Forwards each event to Firebase Analytics as the event name plus a Bundle of string parameters
 * built from the metrics map. The consent callback switches Firebase collection on or off, and
 * every lifecycle, screen and location hook is empty. Only the name and metrics of an event are
 * sent.
 */
package com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkConfigData;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkType;
import com.alvolor.sharedlibs.kaAnalytics.KaEvent;
import com.alvolor.sharedlibs.userConsent.KaUserConsent;

import java.util.HashMap;
import java.util.Set;

public class KaFirebaseAnalyticsNetwork  extends KaAnalyticsNetwork implements KaUserConsent
{
    private FirebaseAnalytics firebaseAnalytics;
    private Context context;

    /**
     * The config argument is never read. The network is always marked enabled, and collection is
     * switched on at once, before any consent answer.
     */
    public KaFirebaseAnalyticsNetwork(KaAnalyticsNetworkConfigData analyticsNetworkConfigData, Context context)
    {
        this.context = context;

        this.isNetworkEnabled = true;
        this.networkType = KaAnalyticsNetworkType.ANALYTICS_NETWORK_FIREBASE;
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Collection stays on until updateUserDidProvideConsent(false) turns it off.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    private void sendEvent(String name, Bundle bundle)
    {
        firebaseAnalytics.logEvent(name, bundle);
    }

    /**
     * Each key and value is cast to String. A non-String key or value, such as an Integer metric,
     * throws ClassCastException and the event is not sent.
     */
    private Bundle toBundle(HashMap hashMap)
    {
        Bundle bundle = new Bundle();
        Set<String> keySet = hashMap.keySet();
        for(String key: keySet)
        {
            bundle.putString(key,(String) hashMap.get(key));
        }
        return bundle;
    }

    @Override
    public void updateUserDidProvideConsent(boolean didProvide) {
        // The instance is set in the constructor, so this guard only matters if construction did
        // not complete.
        if(firebaseAnalytics != null)
        {
            firebaseAnalytics.setAnalyticsCollectionEnabled(didProvide);
        }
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

        if(firebaseAnalytics == null)
        {
            return;
        }
        HashMap metricsHashMap = kaEvent.getMetricsData();

        // kaEvent.category is not passed on, and only evntName and the metrics reach Firebase.
        sendEvent(kaEvent.evntName,toBundle(metricsHashMap));

    }

}
