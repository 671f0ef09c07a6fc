// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): a bid request; no Amazon demand is reachable here, so it answers no fill on the main thread.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError("No fill for " + sizes.length + " size(s)")));
    }
}
