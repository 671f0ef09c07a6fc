// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): bid callbacks.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
