/*
 * Connects native code to an Android in-app purchase client. Static entry points pass native
 * requests to one shared BaseIAPClientManager, and the native methods declared here carry results
 * back. initialize builds that manager once from the engine's current Activity, and most other
 * entry points call straight through to it, so they need initialize to have run first. Product IDs
 * are gathered with their ProductType in a shared map, which startItemDataRequest then hands to
 * the manager. Item data that comes back is counted, so isPurchaseReady can tell whether any
 * product details have arrived.
 */
package com.alvolor.shared.iap;

import android.app.Activity;
import android.util.Log;

import dev.norvanex.lib.NorvanexActivity;

import java.util.HashMap;
import java.util.Map;

public class Backend {
    /**
     * Set per product ID: addItemDataRequest chooses Consumable or NonConsumable from its flag,
     * and addSubscriptionItemDataRequest always chooses Subscription.
     */
    public enum ProductType {
        NonConsumable,
        Subscription,
        Consumable
    }

    /**
     * The one manager behind every static entry point; it stays null until initialize runs, and
     * isInitialized checks exactly that.
     */
    private static BaseIAPClientManager clientManager;
    /**
     * Maps product ID to ProductType and grows across calls; registering an ID again overwrites
     * its type, so the last call wins.
     */
    private static Map itemDataTypes = new HashMap();
    /**
     * Goes up once per product whose details arrive, not once per request, so a query that returns
     * three products adds 3.
     */
    private static int receivedItemCount = 0;

    native public static void onInitialized();

    native public static void onInitializeFailed(final String errorMsg);

    /**
     * The price arrives already in currency units, converted from micros by dispatchSkuDetails.
     */
    native public static void onItemData(
            final String productID,
            final String localizedTitle,
            final String localizedDescription,
            final String localeIdentifier,
            final float price,
            final String currencyCode,
            final String currencySymbol,
            final boolean isISOFormat);

    native public static void delegateOnSyncFinished();

    native public static void delegateOnTransactionStarted(final String productIdentifier);

    native public static void delegateOnTransactionSuccess(final int transactionState
            , final boolean autoRenewing
            , final String productId
            , final String orderId
            , final String purchaseToken
            , final String originalJson
            , final String signature
            , final boolean isAcknowledged
            , final long purchaseTime);

    native public static void delegateOnTransactionFailed(final int transactionState, final int errorCode, final String errorMsg, final String productId, final boolean isRetryable, final boolean isItemUnavailable);

    native public static void delegateOnTransactionEnded(final int transactionState);

    native public static void delegateOnTransactionPending(int transactionState, final String productId, final boolean isSubscription);

    native public static void delegateOnRestoreFinished(int restoreState, final String errorCode);

    native public static void delegateOnAppendSyncResult(boolean isSuccess, final String productId, final String orderId, final String purchaseToken, boolean isAcknowledge);

    native public static void delegateOnStoreDataReceived();

    native public static void delegateOnStoreDataRequestFailed(final String errorMsg);

    /**
     * Calling this again does nothing once a manager exists; the engine context is cast to
     * Activity, so it must be one.
     */
    public static void initialize() {
        if (!isInitialized()) {
            Log.d("IAP", "Initializing google IAP client");
            clientManager = new IAPClientManager((Activity)NorvanexActivity.getContext());
        }
    }

    //-- C++ call java code 
    public static boolean isInitialized() {
        return clientManager != null;
    }

    /**
     * Becomes true only after initialization and at least one delegateOnItemData call, so before
     * any product details arrive it reports false even when initialized.
     */
    public static boolean isPurchaseReady() {
        return isInitialized() && receivedItemCount > 0;
    }

    public static void debugConsumeAllIap() {
        clientManager.debugConsumeAllIap();
    }

    public static void setOptimalIAPList(final String source) {
        clientManager.setOptimalIAPList(source);
    }

    /**
     * Runs on the GL thread, scheduled by BaseIAPClientManager.dispatchSkuDetails; it counts the
     * item before passing it to native code so that isPurchaseReady sees it.
     */
    public static void delegateOnItemData(
            final String productID,
            final String localizedTitle,
            final String localizedDescription,
            final String localeIdentifier,
            final float price,
            final String currencyCode,
            final String currencySymbol,
            final boolean isISOFormat) {
        ++receivedItemCount;
        onItemData(productID, localizedTitle, localizedDescription, localeIdentifier, price, currencyCode, currencySymbol, isISOFormat);
    }

    /**
     * For example, ("coins", true) stores Consumable and ("noads", false) stores NonConsumable.
     */
    public static void addItemDataRequest(final String productIdentifer, boolean isConsumable) {
        Backend.ProductType pType = ProductType.NonConsumable;
        if (isConsumable) {
            pType = ProductType.Consumable;
        }
        Backend.itemDataTypes.put(productIdentifer, pType);
    }

    public static void addSubscriptionItemDataRequest(final String productIdentifer) {
        Backend.ProductType pType = ProductType.Subscription;
        Backend.itemDataTypes.put(productIdentifer, pType);
    }

    /**
     * Asks for details on every product registered so far by passing the shared map itself;
     * register the products before calling this.
     */
    public static void startItemDataRequest() {
        // The raw map is assigned to a typed variable through an unchecked conversion, which the
        // compiler allows with a warning.
        Map<String, ProductType> map = itemDataTypes;
        clientManager.querySkuDetails(map);
    }

    public static void purchase(final String productId, final int quantity) {
        clientManager.purchase(productId, quantity);
    }

    /**
     * Finish purchase transaction.
     */
    public static void finishTransaction(final String receipt) {
        clientManager.finishTransaction(receipt);
    }

    public static void setSource(final String source) {
        clientManager.setSource(source);
    }

    public static void restorePurchases(int type) {
        clientManager.restorePurchases(type);
    }

    public static void syncPurchases() {
        clientManager.syncPurchases();
    }

    public static void shutdown() {
    }

}
