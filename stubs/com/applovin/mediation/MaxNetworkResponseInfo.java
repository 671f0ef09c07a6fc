// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): one network's answer in a waterfall.
package com.applovin.mediation;

public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final AdLoadState adLoadState;
    private final MaxError error;

    public MaxNetworkResponseInfo(AdLoadState adLoadState, MaxError error) {
        this.adLoadState = adLoadState;
        this.error = error;
    }

    public AdLoadState getAdLoadState() {
        return adLoadState;
    }

    public MaxError getError() {
        return error;
    }
}
