package com.miterix.unifiediap;

/**
 * What the receipt server said about a purchase: test or live, verified or not, and the error.
 */
public class PurchaseTypeAttributes {
    private final boolean sandbox;
    private final boolean verified;
    private final String errorString;

    public PurchaseTypeAttributes(boolean sandbox, boolean verified, String errorString) {
        this.sandbox = sandbox;
        this.verified = verified;
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }
    public boolean isSandbox() {
        return sandbox;
    }
    public boolean isVerified() {
        return verified;
    }
}
