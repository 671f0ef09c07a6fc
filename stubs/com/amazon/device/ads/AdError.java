// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): a bid error.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
