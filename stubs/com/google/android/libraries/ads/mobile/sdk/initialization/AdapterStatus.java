// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk): one adapter's init state.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class AdapterStatus {
    public enum InitializationState { NOT_READY, COMPLETE }

    private final InitializationState initializationState;
    private final int latency;
    private final String description;

    public AdapterStatus(InitializationState initializationState, int latency, String description) {
        this.initializationState = initializationState;
        this.latency = latency;
        this.description = description;
    }

    public InitializationState getInitializationState() {
        return initializationState;
    }

    public int getLatency() {
        return latency;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return initializationState + "/" + latency;
    }
}
