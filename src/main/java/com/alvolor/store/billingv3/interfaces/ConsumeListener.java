/*
 * Callbacks that report the outcome of consuming a purchase, with an error code when it fails.
 */
package com.alvolor.store.billingv3.interfaces;

import com.android.billingclient.api.Purchase;

public interface ConsumeListener 
{
	void onPurchaseConsumed(Purchase purchase);
	void onPurchaseConsumeFailed(Purchase purchase, int errorCode);
}
