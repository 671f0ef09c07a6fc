/*
 * Callbacks that report whether acknowledging a purchase succeeded, with the billing response code
 * when it fails.
 */
package com.alvolor.store.billingv3.interfaces;

import com.android.billingclient.api.Purchase;

public interface AcknowledgeListener 
{
	void onPurchaseAcknowledged(Purchase purchase);
	void onPurchaseAcknowledgeFailed(Purchase purchase, int billingResponseCode);
}
