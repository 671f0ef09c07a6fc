/*
 * Connects to the Tenjin SDK when constructed and routes analytics events to it. Purchases are
 * sent as transactions with price details, some events are skipped, and all other events are sent
 * by name only. Consent and the Google DMA and CMP settings are mapped to Tenjin opt-in and
 * opt-out calls, some of them depending on flight values. Each call fetches the SDK with the same
 * context and key.
 */
package com.alvolor.sharedlibs.kaAnalytics.analyticsNetwork;

import android.app.Activity;
import android.content.Context;

import com.alvolor.helpers.FlightHelper;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetwork;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkConfigData;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsNetworkType;
import com.alvolor.sharedlibs.kaAnalytics.KaEvent;
import com.alvolor.sharedlibs.userConsent.KaUserConsent;
import com.tenjin.android.TenjinSDK;

import java.util.HashMap;

public class KaTenjinAnalyticsNetwork extends KaAnalyticsNetwork implements KaUserConsent
{
    private Context context;
    public static final String TENJIN_EVENT_NAME_RETENTION = "Retention_Day";
    public static final String TENJIN_EVENT_NAME_ATTEMPT = "subscription_attempt";
    public static final String TENJIN_EVENT_NAME_SUCCESS = "subscription_success";
    public static final String TENJIN_PARAMETER_RETENTION_DAY_IDENTIFIER = "retention_day_identifier";


    /**
     * The config argument is not read. The name and key are fixed, and the SDK connects before the
     * constructor returns.
     */
    public KaTenjinAnalyticsNetwork(KaAnalyticsNetworkConfigData analyticsNetworkConfigData, Context context)
    {
        this.networkName = "com.alvolor.tenjin";
        this.isNetworkEnabled = true;
        this.releaseApiKey = "YOUR_TENJIN_API_KEY";

        this.networkType = KaAnalyticsNetworkType.ANALYTICS_NETWORK_TENJIN;
        this.context = context;

        initTenjin(context);
    }

    /**
     * The store type and DMA choice are set before connect, so the first session is sent with
     * them.
     */
    private void initTenjin(Context appContext)
    {
        TenjinSDK tenjinSDK = TenjinSDK.getInstance(appContext, releaseApiKey);
		tenjinSDK.setAppStore(TenjinSDK.AppStoreType.googleplay);

        // DMA consent follows the TenjinConsentDMA flight value
        if (!FlightHelper.getFlightValue("GoogleCMPConfig", "TenjinConsentDMA", "value", false)) {
            tenjinSDK.optOutGoogleDMA();
        }
        else {
            tenjinSDK.optInGoogleDMA();
        }
        tenjinSDK.connect();
    }

    private void trackEvent(String eventName)
    {
        TenjinSDK tenjinSDK = TenjinSDK.getInstance(context, releaseApiKey);
        tenjinSDK.eventWithName(eventName);
    }
    /**
     * Maps the consent answer straight to optIn or optOut with no flight check, unlike the CMP
     * path below.
     */
    @Override
    public void updateUserDidProvideConsent(boolean didProvide)
    {
        TenjinSDK tenjinSDK = TenjinSDK.getInstance(context, releaseApiKey);
        if (didProvide)
        {
            tenjinSDK.optIn();
        } else
        {
            tenjinSDK.optOut();
        }
    }

    // tries to opt in/out tenjin according to CMP response.
    // opting is only started if both EnableFeatures-TenjinOptInOutUsingCMP and GoogleCMPConfig-DefaultConsent are true
    public void tenjinOptInOutUsingCMP()
    {
        TenjinSDK tenjin = TenjinSDK.getInstance(context, releaseApiKey);

        // Both flights default to false, so if either is missing, optInOutUsingCMP is never
        // called.
        boolean enabled = FlightHelper.getFlightValue("EnableFeatures", "TenjinOptInOutUsingCMP", "value", false);
        boolean defaultConsent = FlightHelper.getFlightValue("GoogleCMPConfig", "DefaultConsent", "value", false);

        if (enabled && defaultConsent) {
            tenjin.optInOutUsingCMP();
        }
    }
    @Override
    public void onCreate(Activity activity)
    {

    }

    @Override
    public void onPause(Activity activity)
    {

    }

    @Override
    public void onResume(Activity activity)
    {

    }

    @Override
    public void onDestroy(Activity activity)
    {

    }

    @Override
    public void onLocationUpdated()
    {

    }

    @Override
    public void doSomethingWithEvent(KaEvent kaEvent)
    {

    }

    private static String deviceParameterKeys[] =
            {
               "ip_address"
               ,"advertising_id"
               ,"developer_device_id"
               ,"limit_ad_tracking"
               ,"referrer"
               ,"platform"
               ,"os_version"
               ,"device_model"
               ,"device_brand"
               ,"connection_type"
            };



    @Override
    public void logScreenDidAppear(String screenName) {

    }

    /**
     * Sorts events by name. Two names are dropped, purchases become Tenjin transactions, and every
     * other event is sent by name only.
     */
    @Override
    public void logEvent(KaEvent kaEvent) {
        HashMap metricsData = kaEvent.getMetricsData();
        String eventName = kaEvent.evntName;

        // A null event name throws NullPointerException at this switch.
        switch (eventName) {
            // Retention_Day, which matches TENJIN_EVENT_NAME_RETENTION, and Puzzle_Complete are
            // never sent to Tenjin.
            case "Retention_Day":
            case "Puzzle_Complete":
                //skip
                break;
            case "IAP_Success":
                {
                    // All metric values must be Strings. A missing quantity or unit_price throws
                    // NumberFormatException when parsed, and a missing product_id throws
                    // NullPointerException at the equals check.
                    String productId =  (String) metricsData.get("product_id");
                    String currency =(String) metricsData.get("currency");
                    String quantity = (String) metricsData.get("quantity");
                    String price = (String) metricsData.get("unit_price");
                    String purchaseData = (String) metricsData.get("purchase_data");
                    String dataSignature = (String) metricsData.get("data_signature");

                    // For example, quantity "2" and unit_price "4.99" become 2 and 4.99 for the
                    // transaction call.
                    int quantityAsInt = Integer.parseInt(quantity);
                    double priceAsNum = Double.parseDouble(price);
                    //define price zero if this is a pre-registration reward
                    if (productId.equals("com.alvolor.pianotiles2gp.preregreward"))
                    {
                        // Only the price is changed. Currency, quantity and the purchase data are
                        // still sent as they came.
                        priceAsNum = 0.0;
                    }

                    TenjinSDK tenjinSDK = TenjinSDK.getInstance(context, releaseApiKey);
                    tenjinSDK.transaction(productId, currency, quantityAsInt, priceAsNum, purchaseData, dataSignature);
                }
                break;
            default:
                // Metrics are dropped here, and Tenjin receives only the event name.
                trackEvent(kaEvent.evntName);
                break;
        }
    }
}
