// Stand-in for Play Billing Library 8: com.android.billingclient.api.ProductDetailsResponseListener, the 8.0 form.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
