// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): a load or show error.
package com.applovin.mediation;

/**
 * A concrete class with a public constructor here, while in the MAX SDK MaxError is an interface.
 */
public class MaxError {
    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;

    public MaxError(int code, String message, MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
