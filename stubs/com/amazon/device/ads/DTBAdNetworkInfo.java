// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): the mediation a request is for.
package com.amazon.device.ads;

import com.amazon.aps.ads.model.ApsAdNetwork;

public class DTBAdNetworkInfo {
    private final ApsAdNetwork network;

    public DTBAdNetworkInfo(ApsAdNetwork network) {
        this.network = network;
    }

    public ApsAdNetwork getAdNetwork() {
        return network;
    }
}
