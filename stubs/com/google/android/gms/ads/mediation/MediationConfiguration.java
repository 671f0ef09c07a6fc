// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: an ad source's settings; the custom-event
// parameter entered in the ad source's set-up arrives under CUSTOM_EVENT_SERVER_PARAMETER_FIELD.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
    public static final String CUSTOM_EVENT_SERVER_PARAMETER_FIELD = "parameter";
}
