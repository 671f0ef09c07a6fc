/*
 * Receives a subscription result with its product and whether server verification is on, plus an
 * inventory query's purchase list, which may be null.
 */
package com.alvolor.store.billingv3.interfaces;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.billing.PurchaseResult;
import com.alvolor.store.Product;

import java.util.List;

public interface SubscriptionListener 
{
	void onSubscribed(PurchaseResult purchaseResult, Product product, boolean isVerificationEnabled);
	void onQueryInventory(@Nullable List<Purchase> purchases);
}
