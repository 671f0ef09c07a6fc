// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): the networks a load asked.
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {
    private final List<MaxNetworkResponseInfo> networkResponses;

    public MaxAdWaterfallInfo(List<MaxNetworkResponseInfo> networkResponses) {
        this.networkResponses = networkResponses;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return networkResponses;
    }
}
