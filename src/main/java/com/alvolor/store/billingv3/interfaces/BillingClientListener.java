/*
 * Receives billing setup, disconnection, purchase-update and error events. It also answers whether
 * a given product id should be treated as consumable.
 */
package com.alvolor.store.billingv3.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingClientListener 
{
	void onInitializationFinished();
	void onBillingServiceDisconnected();
	/**
	 * The purchase list may be null, so check it before iterating.
	 */
	void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
	boolean isSkuConsumable(String product);
	void onPurchaseError(int errorCode);
}
