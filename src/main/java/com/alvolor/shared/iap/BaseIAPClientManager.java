/*
 * Defines the store operations a concrete in-app purchase client must provide, and the protected
 * helpers it uses to report results. Each dispatch helper keeps its arguments and queues the
 * matching Backend static method on the engine's GL thread through runOnGLThread. Subclasses can
 * therefore report from billing callbacks on any thread, while native code gets every event on the
 * GL thread. The events arrive in the order they were queued, assuming runOnGLThread runs tasks
 * first in, first out.
 */
package com.alvolor.shared.iap;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import dev.norvanex.lib.NorvanexEngine;

import java.util.Map;

public abstract class BaseIAPClientManager {
    /**
     * Public numeric codes for the stages of a transaction: start, success, failure, cancellation
     * and end.
     */
    public static final int TRANSACTION_EVENT_START     = 0;
    public static final int TRANSACTION_EVENT_SUCCESSED = 1;
    public static final int TRANSACTION_EVENT_FAILED    = 2;
    public static final int TRANSACTION_EVENT_CANCELLED = 3;
    public static final int TRANSACTION_EVENT_END       = 4;

    public abstract void debugConsumeAllIap();
    public abstract void querySkuDetails(@NonNull Map<String, Backend.ProductType> products);
    public abstract void purchase(@NonNull final String productId, final int quantity);
    public abstract void finishTransaction(final String receipt);
    public abstract void setSource(final String source);
    public abstract void restorePurchases(int type);
    public abstract void setOptimalIAPList(final String source);
    public abstract void syncPurchases();


    /**
     * Queued rather than called directly, so the native callback always runs on the GL thread
     * whatever thread reports initialization.
     */
    protected void dispatchOnInitialized() {
        NorvanexEngine.runOnGLThread(() -> Backend.onInitialized());
    }

    protected void dispatchOnInitializeFailed(final String errorMsg) {
        NorvanexEngine.runOnGLThread(() -> Backend.onInitializeFailed(errorMsg));
    }

    protected void dispatchSkuDetails(
            final String productID,
            final String localizedTitle,
            final String localizedDescription,
            final String localeIdentifier,
            final long priceMicros,
            final String currencyCode,
            final String currencySymbol,
            final boolean isISOFormat) {
        // Dividing by the float literal makes this float division, so 1990000 micros becomes
        // 1.99f; very large micro values lose precision in float.
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnItemData(productID, localizedTitle, localizedDescription, localeIdentifier, priceMicros / 1000000.f, currencyCode, currencySymbol, isISOFormat));
    }
    protected void dispatchOnSyncFinished() {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnSyncFinished());
    }
    protected void dispatchOnTransactionStarted(final String productIdentifier) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnTransactionStarted(productIdentifier));
    }

    /**
     * Reads every Purchase field on the calling thread, so the queued task captures only plain
     * values and not the Purchase object.
     */
    protected void dispathOnTransactionSuccessed(final int transactionState
            , final boolean isAcknowledged
            , final Purchase purchase
            , final boolean isTestPurchase) {
        // Reports only the first product in the purchase, so the product list must not be empty.
        final String productId = purchase.getProducts().get(0);
        final String orderId = purchase.getOrderId();
        final String purchaseToken = purchase.getPurchaseToken();
        final String originalJson = purchase.getOriginalJson();
        final String signature = purchase.getSignature();
        final long purchaseTime = purchase.getPurchaseTime();
        final boolean autoRenewing = purchase.isAutoRenewing();

        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnTransactionSuccess(transactionState,autoRenewing,productId, orderId,purchaseToken,originalJson,signature,isAcknowledged,purchaseTime));
    }
    protected void dispatchOnTransactionEnded(final int transactionState) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnTransactionEnded(transactionState));
    }
    /**
     * The error code, message and retry or unavailable flags are passed to native code unchanged.
     */
    protected void dispathOnTransactionFailed(final int transactionState, final int errorCode, final String errorMsg, final String productId, final boolean isRetryable, final boolean isItemUnavailable) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnTransactionFailed(transactionState,errorCode,errorMsg, productId,isRetryable,isItemUnavailable));
    }
    /**
     * Queued on the GL thread like the other events; the subscription flag tells native code which
     * kind of product is pending.
     */
    protected void dispathOnTransactionPending(int transactionState, final String productId, final boolean isSubscription) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnTransactionPending(transactionState, productId, isSubscription));
    }
    protected void dispatchOnRestoreFinished(int restoreState, final String errorCode) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnRestoreFinished(restoreState, errorCode));
    }
    /**
     * Reports one purchase found during a sync; delegateOnSyncFinished, queued through
     * dispatchOnSyncFinished, marks the end of the batch.
     */
    protected void dispatchOnAppendSyncResult(boolean isSuccess, final String productId, final String orderId, final String purchaseToken, boolean isAcknowledge) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnAppendSyncResult(isSuccess,productId, orderId, purchaseToken,isAcknowledge));
    }
    protected void dispatchOnStoreDataReceived() {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnStoreDataReceived());
    }
    protected void dispatchOnStoreDataRequestFailed(final String errorMsg) {
        NorvanexEngine.runOnGLThread(() -> Backend.delegateOnStoreDataRequestFailed(errorMsg));
    }
}
