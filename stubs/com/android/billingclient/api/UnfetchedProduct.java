// Stand-in for Play Billing Library 8: com.android.billingclient.api.UnfetchedProduct, a requested product the catalogue does not hold.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public @interface StatusCode {
        int PRODUCT_NOT_FOUND = 2;
    }
}
