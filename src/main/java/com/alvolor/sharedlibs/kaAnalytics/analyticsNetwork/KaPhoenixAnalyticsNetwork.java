/*
 * Sets up the static PhoenixCloud SDK in the constructor and then forwards events and app focus
 * changes to it. When the config asks for error logging, this object receives SDK errors and hands
 * them to the shared error log. Calls go straight to PhoenixCloud's static methods, so no SDK
 * instance is kept here.
 */
package com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.alvolor.sharedlibs.core.Udid;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkConfigData;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkType;
import com.alvolor.sharedlibs.kaAnalytics.KaEvent;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.alvolor.sharedlibs.userConsent.KaUserConsent;
import com.miterix.PhoenixCloud;
import com.miterix.PushDeliveryStyle;
import com.miterix.Schema;
import com.miterix.interfaces.PhoenixErrorListener;

public class KaPhoenixAnalyticsNetwork extends KaAnalyticsNetwork implements KaUserConsent, PhoenixErrorListener
{
    public KaPhoenixAnalyticsNetwork(Context appContext, String host, KaAnalyticsNetworkConfigData analyticsNetworkConfigData)
    {
        this.isNetworkEnabled = true;
        this.networkType = KaAnalyticsNetworkType.ANALYTICS_NETWORK_PHOENIX;
        // The error listener is registered before build, and only when the config's errorLogging
        // flag was "1".
        if(analyticsNetworkConfigData.errorLogging)
        {
            PhoenixCloud.setErrorListener(this);
        }
        // The push preference is set before the builder runs and turns Phoenix push delivery off.
        PhoenixCloud.notifyPushPreference(PushDeliveryStyle.PUSH_DELIVERY_STYLE_DISABLED);
        // The builder turns debug mode off, enables static events and replaces the device UUID
        // with the Android ID. build needs the application context cast to Application.
        PhoenixCloud.newBuilder()
                .setDebugMode(false)
                .setupStaticEvents(true)
				.overrideSchemaValue(Schema.Base.DEVICE_UUID, Udid.getAndroidId())
                .build((Application) appContext.getApplicationContext(), host, "YOUR_PHOENIX_API_KEY");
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
        // isNetworkEnabled is set to true in the constructor, so this guard and the ones in the
        // focus callbacks only skip calls if the flag is changed elsewhere.
        if(isNetworkEnabled == true)
        {
            PhoenixCloud.logEvent(kaEvent.evntName, kaEvent.getMetricsData());
        }
    }

    /**
     * Consent changes are ignored and Phoenix keeps collecting.
     */
    @Override
    public void updateUserDidProvideConsent(boolean didProvide) {

    }


    @Override
    public void onError(String s, String s1, Exception e)
    {
        // The SDK's two strings and exception are passed on unchanged.
        KaErrorLog.getSharedInstance().logExceptionStack(s, s1, e);
    }

    @Override
    public void onApplicationPause()
    {
        if(isNetworkEnabled == true)
        {
            // An application pause is reported as focus lost, and a resume as focus gained.
            PhoenixCloud.onFocusChanged(false);
        }
    }

    @Override
    public void onApplicationResume()
    {
        if(isNetworkEnabled == true)
        {
            PhoenixCloud.onFocusChanged(true);
        }

    }

    @Override
    public void onQuitting()
    {
        // Runs the base class's quit handling first, then tells the SDK.
        super.onQuitting();
        PhoenixCloud.onQuitting();
    }
}
