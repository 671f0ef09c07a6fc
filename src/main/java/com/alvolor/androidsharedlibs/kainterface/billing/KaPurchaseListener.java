package com.alvolor.androidsharedlibs.kainterface.billing;

/**
 * Receives the outcome of a purchase: the wrapped receipt and its price string, or the error.
 */
public interface KaPurchaseListener {
    void onFailedPurchase(String debugMessage);

    void onSuccessfulPurchase(String purchaseReceipt, String itemPrice);
}
