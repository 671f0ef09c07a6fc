// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): the ad source that filled.
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdSourceResponseInfo {
    private final String instanceName;

    public AdSourceResponseInfo(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
