/*
 * Implements the shared in-app purchase client on top of the Play Billing Library, turning billing
 * callbacks into the base manager's dispatch events and mirroring purchases and failures into the
 * IAPLogger singleton. querySkuDetails must run first: it stores the product-type map and fills
 * productDetailsById, and purchase, restore and sync all read these to pick the subscription or
 * one-time flow and to tell whether a product is consumable. A new purchase reaches handlePurchase
 * through onPurchasesUpdated and is reported unacknowledged. finishTransaction later acknowledges
 * it, and also consumes it if markForConsume queued its token. restorePurchases and syncPurchases
 * each query subscriptions and one-time products in parallel, and report completion when a shared
 * counter reaches zero.
 */
package com.alvolor.shared.iap;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.common.collect.ImmutableList;
import com.miterix.unifiediap.IAPLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IAPClientManager extends BaseIAPClientManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private Activity activity;
    private BillingClient billingClient;

    /**
     * Product details by product id, filled by onSkuDetailsResponse; purchase looks products up
     * here, so a product whose details were never fetched cannot be bought.
     */
    Map productDetailsById = new HashMap();
    /**
     * Backend.ProductType by product id, replaced wholesale by the map passed to querySkuDetails;
     * until then it is empty, every lookup yields null, and getBillingType treats that as
     * one-time.
     */
    Map productTypes = new HashMap();

    /**
     * Outstanding product-detail queries: raised once per non-empty batch before any request
     * starts and lowered by each callback; store data is dispatched when it falls back to zero.
     */
    private AtomicInteger pendingSkuQueries = new AtomicInteger(0);
    /**
     * Outstanding purchase queries, shared by restorePurchases and syncPurchases; both set it to
     * 2, one for subscriptions and one for one-time products.
     */
    private AtomicInteger pendingPurchaseQueries = new AtomicInteger(0);
    private AtomicBoolean queryInProgress = new AtomicBoolean(false);
    /**
     * Debug messages of failed restore queries, concatenated without a separator and passed to
     * dispatchOnRestoreFinished; restore and sync both clear it when they start.
     */
    private String restoreErrorMessage = "";
    /**
     * Sticky flag: set once any purchase JSON seen contains "purchaseType":0 and never cleared, so
     * later success and failure dispatches keep passing it.
     */
    private boolean hasTestPurchase = false;

    /**
     * Tokens of consumable purchases that finishTransaction consumes after acknowledging them;
     * filled by markForConsume.
     */
    private HashSet tokensToConsume = new HashSet();
    /**
     * Tokens of unacknowledged purchases already handed to the caller, so syncPurchases does not
     * append them again; finishTransaction removes a token when its acknowledgement callback
     * returns, whatever the result.
     */
    private HashSet ongoingPurchaseTokens = new HashSet();
    /**
     * Product id of the open one-time purchase flow, empty when none; failures that arrive without
     * purchases are attributed to it.
     */
    private String pendingProductId = "";
    /**
     * Id from the latest purchase call; onPurchasesUpdated receives no id of its own and
     * attributes every result to this value.
     */
    private int transactionId = 0;
    private int restoreTransactionId = 0;
    /**
     * Total consumeAsync calls per token: the first try plus up to two retries.
     */
    private static final int CONSUME_ATTEMPTS = 3;

    /**
     * Configures the IAPLogger singleton with the package name and keys and initializes it, then
     * builds and connects the billing client; initBillingClient hands the client to the logger, so
     * the logger is already initialized when it receives it.
     */
    public IAPClientManager(Activity activity) {
        this.activity = activity;

        IAPLogger.getInstance().setAppName(activity.getPackageName());
        IAPLogger.getInstance().setPublicKey("YOUR_PUBLIC_KEY");
        IAPLogger.getInstance().setPrivateKey("YOUR_PRIVATE_KEY");

        IAPLogger.getInstance().init(activity);

        initBillingClient();
    }

    /**
     * Starts consumption with the full attempt budget.
     */
    private void consumePurchase(final String purchaseToken, final String productId) {
        consumePurchase(purchaseToken, productId, CONSUME_ATTEMPTS);
    }

    /**
     * Consumes a token asynchronously and retries on any non-OK response; with CONSUME_ATTEMPTS of
     * 3 the budget runs 3, 2, 1, and the call that has 1 left logs the failure instead of
     * retrying.
     */
    private void consumePurchase(final String purchaseToken, final String productId, final int attemptsLeft) {
        // A null product id, as passed from finishTransaction, only feeds the log lines, so it is
        // shown as empty text.
        final String safeProductId = productId == null ? "" : productId;
        Log.d("BillingClientManager", "consume request productId=" + safeProductId + " token=" + purchaseToken);
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        ConsumeResponseListener listener = (consumeResult, token) -> {
            if (isResultOk(consumeResult)) {
                Log.d("BillingClientManager", "consume success productId=" + safeProductId + " token=" + token);
            } else if (attemptsLeft > 1) {
                // Retried a bounded number of times; a purchase that is not owned never consumes.
                Log.d("BillingClientManager", "consume retry productId=" + safeProductId + " token=" + purchaseToken);
                this.consumePurchase(purchaseToken, productId, attemptsLeft - 1);
            } else {
                Log.d("BillingClientManager", "consume failed productId=" + safeProductId + " code=" + consumeResult.getResponseCode() + " " + consumeResult.getDebugMessage());
            }
        };
        // The outcome arrives only on the listener and nothing is returned, so success or final
        // failure shows up only in the log.
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Maps a product id to the Play product type string: only ids registered as Subscription give
     * SUBS; null ids, unknown ids and every other type give INAPP.
     */
    private String getBillingType(String str) {
        Backend.ProductType productType = str == null ? null : (Backend.ProductType) this.productTypes.get(str);
        return (
                Backend.ProductType.Subscription == productType) ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;
    }

    /**
     * Routes one purchase by its state. Acknowledged non-consumables are reported as acknowledged;
     * acknowledged consumables are consumed without being reported; unacknowledged purchases are
     * tracked, queued for consumption if consumable, and reported as new so the caller can finish
     * them. Pending purchases are reported as pending. id is the transaction the result is
     * dispatched under.
     */
    private void handlePurchase(Purchase purchase, boolean isNewPurchase, int id) {
        // Only the first listed product counts; an empty list gives an empty id, which matches no
        // registered type.
        String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
        Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(productId);

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                if (purchase.isAcknowledged()) {
                    if (Backend.ProductType.Consumable != productType) {
                        Log.d("BillingClientManager", "handlePurchase productId=" + productId + " stage=dispatch_acknowledged");
                        // The flag is updated only on this branch; a new unacknowledged purchase
                        // is dispatched with whatever value was gathered earlier.
                        this.hasTestPurchase |= purchase.getOriginalJson().contains("\"purchaseType\":0");
                        this.dispathOnTransactionSuccessed(id, true, purchase, this.hasTestPurchase);
                    } else {
                        Log.d("BillingClientManager", "handlePurchase productId=" + productId + " stage=consume_recovery");
                        recoverConsumable(purchase);
                    }
                } else {
                    // Recorded before the dispatch so that a sync running before finishTransaction
                    // acknowledges this token skips it.
                    this.ongoingPurchaseTokens.add(purchase.getPurchaseToken());
                    Log.d("BillingClientManager", "handlePurchase productId=" + productId + " stage=dispatch_new");
                    markForConsume(purchase);
                    this.dispathOnTransactionSuccessed(id, false, purchase, this.hasTestPurchase);
                }
                break;

            // Pending and unrecognised states return early, so pendingProductId stays set while
            // the payment is still open.
            case Purchase.PurchaseState.PENDING:
                Log.d("BillingClientManager", "handlePurchase productId=" + productId + " stage=pending");
                this.dispathOnTransactionPending(id, productId, Backend.ProductType.Subscription == productType);
                return;

            default:
                Log.d("BillingClientManager", "Unspecified purchase state");
                return;
        }

        // Reached only for PURCHASED; a purchase for a different product leaves pendingProductId
        // untouched.
        clearPendingProduct(productId);
    }

    /**
     * Builds the client with pending purchases allowed for one-time products and prepaid plans, so
     * PENDING states can reach handlePurchase; this object receives both the purchase updates and
     * the connection results.
     */
    private void initBillingClient() {
        PendingPurchasesParams pendingPurchases = PendingPurchasesParams.
                newBuilder().
                enableOneTimeProducts().
                enablePrepaidPlans().
                build();

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(pendingPurchases)
                .setListener(this)
                .enableAutoServiceReconnection()
                .build();

        IAPLogger.getInstance().setBillingClient(billingClient);

        // Setup completes asynchronously and is reported to onBillingSetupFinished.
        this.billingClient.startConnection(this);
    }

    private boolean isUserCancelled(BillingResult billingResult) {
        return BillingClient.BillingResponseCode.USER_CANCELED == billingResult.getResponseCode();
    }

    private boolean isResultOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Launches a one-time purchase with a single product entry and no offer token. An OK result
     * only means the flow opened; the purchase outcome arrives later through onPurchasesUpdated.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult launch = this.billingClient.launchBillingFlow(activity, billingFlowParams);

        if (isResultOk(launch)) {
            this.dispatchOnTransactionStarted(productDetails.getProductId());
        } else {
            // An already-owned item triggers a sync, so the owned purchase is reported through
            // dispatchOnAppendSyncResult, while this launch is still reported as failed.
            if (launch.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                this.syncPurchases();
            }
            this.dispathOnTransactionFailed(
                    this.transactionId,
                    launch.getResponseCode(),
                    launch.getDebugMessage(),
                    productDetails.getProductId(),
                    isUserCancelled(launch),
                    this.hasTestPurchase
            );
            // The flow ends here, so the pending product is cleared.
            clearPendingProduct(productDetails.getProductId());
        }
    }

    /**
     * First queries the owned subscriptions and launches the flow inside that callback, so the
     * launch is always asynchronous; only the returned list is used, not the query's result code.
     * The first subscription offer of the product is bought. pendingProductId is not set for
     * subscriptions, and a failed launch here does not clear it.
     */
    private void launchSubscriptionPurchaseFlow(ProductDetails productDetails) {
        QueryPurchasesParams subParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        PurchasesResponseListener subsListener = (subResult, subPurchases) -> {
            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                    .build()
                    );

            BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList);

            // Replace the currently owned subscription, if any
            if (!subPurchases.isEmpty()) {
                // When several subscriptions are owned, only the first in the list is passed as
                // the old purchase, with the CHARGE_FULL_PRICE replacement mode.
                paramsBuilder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(subPurchases.get(0).getPurchaseToken())
                                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE)
                                .build()
                );
            }

            BillingResult purchaseResult = this.billingClient.launchBillingFlow(activity, paramsBuilder.build());

            if (isResultOk(purchaseResult)) {
                this.dispatchOnTransactionStarted(productDetails.getProductId());
            } else {
                this.dispathOnTransactionFailed(
                        this.transactionId,
                        purchaseResult.getResponseCode(),
                        purchaseResult.getDebugMessage(),
                        productDetails.getProductId(),
                        isUserCancelled(purchaseResult),
                        this.hasTestPurchase
                );
            }
        };

        this.billingClient.queryPurchasesAsync(subParams, subsListener);
    }

    /**
     * Consumes an acknowledged purchase only when its first product is registered as Consumable;
     * null and unacknowledged purchases are ignored, and the consumption goes straight to
     * consumePurchase without an acknowledgement step.
     */
    private void recoverConsumable(Purchase purchase) {
        if (null != purchase) {
            if (purchase.isAcknowledged()) {
                Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(purchase.getProducts().get(0));
                if (Backend.ProductType.Consumable == productType) {
                    String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
                    String purchaseToken = purchase.getPurchaseToken();
                    Log.d("BillingClientManager", "consumeRecovery productId=" + productId + " stage=append_and_consume");
                    markForConsume(purchase);
                    consumePurchase(purchaseToken, productId);
                }
            }
        }
    }

    /**
     * Queues the token for consumption after acknowledgement, and only for products registered as
     * Consumable; because it is a set, repeated calls for the same token keep a single entry.
     */
    private void markForConsume(Purchase purchase) {
        String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
        Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(productId);
        if (Backend.ProductType.Consumable == productType) {
            this.tokensToConsume.add(purchase.getPurchaseToken());
        }
    }

    /**
     * Example: with both one-time and subscription products the counter starts at 2; the first
     * callback leaves 1 and returns, and the second reaches 0 and dispatches store data once. A
     * failed query still counts, because the callback calls this after onSkuDetailsResponse either
     * way.
     */
    private void onSkuQueryCompleted() {
        if (this.pendingSkuQueries.decrementAndGet() != 0) {
            return;
        }

        this.dispatchOnStoreDataReceived();
    }

    /**
     * Each failed query adds its debug message before counting down, so the final dispatch carries
     * both messages when both queries fail and an empty message when both succeed.
     */
    private void onRestoreQueryCompleted(BillingResult billingResult) {
        if (!isResultOk(billingResult)) {
            this.restoreErrorMessage += billingResult.getDebugMessage();
        }

        if (this.pendingPurchaseQueries.decrementAndGet() != 0) {
            return;
        }

        this.dispatchOnRestoreFinished(this.restoreTransactionId, this.restoreErrorMessage);
    }

    /**
     * Same count-down as restore, but the result is not examined and no error text is collected.
     */
    private void onSyncQueryCompleted(BillingResult billingResult) {
        if (this.pendingPurchaseQueries.decrementAndGet() != 0) {
            return;
        }

        this.dispatchOnSyncFinished();
    }

    private void clearPendingProduct(String productId) {
        if (productId.equals(this.pendingProductId)) {
            this.pendingProductId = "";
        }
    }

    /**
     * Cuts the title just before its last parenthesis, dropping the character in front of it as
     * well: for "Gems (My Game)" the "(" is at 5, nIndex is 4 and the result is "Gems". With no
     * "(" nIndex is -2, and with "(" at index 0 or 1 it is at most 0; in those cases the title is
     * kept whole.
     */
    private String trimTitle(String title) {
        int nIndex = title.lastIndexOf("(") - 1;
        if (nIndex > 0) {
            title = title.substring(0, nIndex);
        }
        return title;
    }

    /**
     * Consumes every owned one-time product, consumable or not, each with the normal retry budget;
     * a failed query returns without consuming anything.
     */
    @Override
    public void debugConsumeAllIap() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        this.billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (!isResultOk(billingResult)) {
                String err = billingResult.getDebugMessage();
                return;
            }
            if (purchases.isEmpty()) {
                Log.d("BillingClientManager", "debugConsumeAllIap: no INAPP purchases to consume");
                return;
            }
            for (Purchase p : purchases) {
                String productId = p.getProducts().isEmpty() ? "" : (String) p.getProducts().get(0);
                this.consumePurchase(p.getPurchaseToken(), productId);
                for (String sku : p.getProducts()) {
                    Log.d("BillingClientManager", "debugConsumeAllIap consume requested: " + sku);
                }
            }
        });
    }

    //BaseIAPClientManager
    @Override
    protected void dispathOnTransactionFailed(int nTransactionId, int nCode, String sMessage, String productId, boolean bCanceled, boolean bTestPurchase) {
        // Passes the failure to the base class. Then, when a product id is given, it records that
        // id and its billing type as the logger's backup product, and it logs the response code
        // and message for every failure.
        super.dispathOnTransactionFailed(nTransactionId, nCode, sMessage, productId, bCanceled, nCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);

        if (null != productId && !productId.isEmpty()) {
            String billingType = getBillingType(productId);
            IAPLogger.getInstance().SetBackupProduct(productId, billingType);
        }

        IAPLogger.getInstance().logFailedPurchase(nCode, sMessage);
    }

    /**
     * Sends a purchase to the logger only when it is passed as unacknowledged; acknowledged
     * purchases, such as those found again by restore, go only to the base class. The details come
     * from the cache and are null when the product was never queried.
     */
    @Override
    protected void dispathOnTransactionSuccessed(int transactionId, boolean bAcknowledged, Purchase purchase, boolean bTestPurchase) {
        super.dispathOnTransactionSuccessed(transactionId, bAcknowledged, purchase, bTestPurchase);

        if (!bAcknowledged) {
            String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
            ProductDetails productDetails = (ProductDetails) this.productDetailsById.get(productId);

            String billingType = getBillingType(productId);
            IAPLogger.getInstance().SetBackupProduct(productId, billingType);
            IAPLogger.getInstance().logSuccessfulPurchase(purchase, productDetails);
        }
    }

    //BaseIAPClientManager
    @Override
    public void finishTransaction(String purchaseToken) {
        // Acknowledges a token that was reported unacknowledged, then consumes it if
        // markForConsume queued it. shouldConsume is captured only for the log line; the listener
        // checks tokensToConsume again when the result arrives.
        final boolean shouldConsume = tokensToConsume.contains(purchaseToken);
        Log.d("BillingClientManager", "ack start token=" + purchaseToken + " consumeAfterAck=" + shouldConsume);
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        AcknowledgePurchaseResponseListener listener = billingResult -> {
            if (isResultOk(billingResult)) {
                Log.d("BillingClientManager", "ack success token=" + purchaseToken + " consumeAfterAck=" + shouldConsume);
                // The token is removed on success and on failure alike, so a later syncPurchases
                // can append it again if it is still unacknowledged.
                ongoingPurchaseTokens.remove(purchaseToken);
                if (tokensToConsume.contains(purchaseToken)) {
                    tokensToConsume.remove(purchaseToken);
                    Log.d("BillingClientManager", "ack complete -> consume token=" + purchaseToken);
                    // Consumption starts only after a successful acknowledgement; a failed
                    // acknowledgement leaves the token in tokensToConsume.
                    consumePurchase(purchaseToken, null);
                }
            } else {
                ongoingPurchaseTokens.remove(purchaseToken);
                billingResult.getResponseCode();
                billingResult.getDebugMessage();
            }
        };
        billingClient.acknowledgePurchase(params, listener);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect is reported as an initialization failure. The client reconnects by itself
        // on the next call (enableAutoServiceReconnection).
        this.dispatchOnInitializeFailed("Billing service disconnected");
    }

    /**
     * Receives the result of startConnection; the failure message includes the response code.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && this.productDetailsById.isEmpty()) {
            this.dispatchOnInitialized();
        } else {
            this.dispatchOnInitializeFailed("Billing setup failed with code: " + billingResult.getResponseCode());
        }
    }

    /**
     * Handles the results of flows opened by purchase. OK results go to handlePurchase one by one
     * under the current transactionId; cancellations and other errors are reported as failures,
     * with the cancelled flag true only for USER_CANCELED. Without purchases the failure names
     * pendingProductId and then clears it; with purchases each failure names that purchase's first
     * product, so every purchase is expected to list at least one.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (isResultOk(billingResult)) {
            if (null == purchases) {
                Log.d("BillingClientManager", "onPurchasesUpdated: no available purchases");
                return;
            }

            for (Purchase purchase : purchases) {
                this.handlePurchase(purchase, true, this.transactionId);
            }
        } else if (isUserCancelled(billingResult)) {
            if (null == purchases) {
                this.dispathOnTransactionFailed(
                        this.transactionId,
                        billingResult.getResponseCode(),
                        billingResult.getDebugMessage(),
                        this.pendingProductId,
                        true,
                        this.hasTestPurchase
                );
                this.pendingProductId = "";
            } else {
                for (Purchase purchase : purchases) {
                    String productId = (String) purchase.getProducts().get(0);
                    this.dispathOnTransactionFailed(
                            this.transactionId,
                            billingResult.getResponseCode(),
                            billingResult.getDebugMessage(),
                            productId,
                            true,
                            this.hasTestPurchase
                    );
                    clearPendingProduct(productId);
                }
            }
        } else {
            if (null == purchases) {
                this.dispathOnTransactionFailed(
                        this.transactionId,
                        billingResult.getResponseCode(),
                        billingResult.getDebugMessage(),
                        this.pendingProductId,
                        false,
                        this.hasTestPurchase
                );
                this.pendingProductId = "";
            } else {
                for (Purchase purchase : purchases) {
                    String productId = (String) purchase.getProducts().get(0);
                    this.dispathOnTransactionFailed(
                            this.transactionId,
                            billingResult.getResponseCode(),
                            billingResult.getDebugMessage(),
                            productId,
                            false,
                            this.hasTestPurchase
                    );
                    clearPendingProduct(productId);
                }
            }
        }
    }

    /**
     * Caches each returned product's details and dispatches one record per product. It returns
     * true for an OK result with a query result, even when no products came back; otherwise it
     * reports a store-data failure and returns false. The callback in querySkuDetails does not use
     * the return value.
     */
    public boolean onSkuDetailsResponse(@NonNull BillingResult result, QueryProductDetailsResult queryResult) {
        if (isResultOk(result) && queryResult != null) {
            List<ProductDetails> skuDetailsList = queryResult.getProductDetailsList();
            if (!skuDetailsList.isEmpty()) {
                for (ProductDetails productDetails : skuDetailsList) {
                    // The type comes from the map given to querySkuDetails; anything other than
                    // Subscription, including null, takes the one-time branch and reads
                    // getOneTimePurchaseOfferDetails.
                    Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(productDetails.getProductId());

                    this.productDetailsById.put(productDetails.getProductId(), productDetails);

                    if (Backend.ProductType.Subscription == productType) {
                        // Only the first subscription offer is read.
                        List<ProductDetails.PricingPhase> pricingPhaseList = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();

                        // A free phase anywhere in the offer counts as a free trial
                        boolean hasFreeTrial = false;
                        // Example: phases of 0 and 4990000 micros set hasFreeTrial at the first
                        // phase and stop the loop.
                        for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                            if (0 == pricingPhase.getPriceAmountMicros()) {
                                hasFreeTrial = true;
                                break;
                            }
                        }

                        // The last phase supplies the price reported to the caller: in the example
                        // above, price is 4990000 micros, 4.99 in the currency, and priceRaw is
                        // "4990000".
                        ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(pricingPhaseList.size() - 1);

                        String productId = productDetails.getProductId();
                        String title = trimTitle(productDetails.getTitle());
                        String description = productDetails.getDescription();
                        String localizedPrice = pricingPhase.getFormattedPrice();
                        long price = pricingPhase.getPriceAmountMicros();
                        String currency = pricingPhase.getPriceCurrencyCode();
                        String priceRaw = String.valueOf(pricingPhase.getPriceAmountMicros());

                        dispatchSkuDetails(productId, title, description, localizedPrice, price, currency, priceRaw, hasFreeTrial);
                    } else {
                        String productId = productDetails.getProductId();
                        String title = trimTitle(productDetails.getTitle());
                        String description = productDetails.getDescription();
                        String localizedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        long price = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        String currency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        String priceRaw = String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());

                        dispatchSkuDetails(productId, title, description, localizedPrice, price, currency, priceRaw, false);
                    }
                }
            }
            // Products the store could not return are only logged and do not turn the call into a
            // failure.
            List<UnfetchedProduct> unfetched = queryResult.getUnfetchedProductList();
            if (!unfetched.isEmpty()) {
                for (UnfetchedProduct up : unfetched) {
                    Log.d("BillingClientManager", "UnfetchedProduct productId=" + up.getProductId() + " statusCode=" + up.getStatusCode());
                }
            }
            return true;
        } else {
            this.dispatchOnStoreDataRequestFailed("Failed to query SKU details with code: " + result.getResponseCode());
        }
        return false;
    }

    //BaseIAPClientManager
    @Override
    public void purchase(@NonNull String productId, int transactionId) {
        // Stores the transaction id first, because onPurchasesUpdated attributes its results to
        // it. The backup product is recorded before the lookup, even for unknown ids. A product
        // lacking either cached details or a registered type ends the transaction with no failure
        // dispatch. Subscriptions take the replacement-aware flow and leave pendingProductId as it
        // was, while one-time products set it before launching.
        this.transactionId = transactionId;
        ProductDetails productDetails = (ProductDetails) this.productDetailsById.get(productId);
        Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(productId);

        String billingType = getBillingType(productId);
        IAPLogger.getInstance().SetBackupProduct(productId, billingType);

        if (null != productDetails && null != productType) {
            if (Backend.ProductType.Subscription == productType) {
                this.launchSubscriptionPurchaseFlow(productDetails);
            } else {
                this.pendingProductId = productId;
                this.launchPurchaseFlow(productDetails);
            }
        } else {
            this.pendingProductId = "";
            this.dispatchOnTransactionEnded(transactionId);
        }
    }

    //BaseIAPClientManager
    @Override
    public void querySkuDetails(@NonNull Map<String, Backend.ProductType> productTypes) {
        // Registers the product types and requests their details in at most two batches, one per
        // Play product type; Consumable and every other non-Subscription type go to INAPP.
        // Example: coins as Consumable and vip as Subscription give two batches and a counter of
        // 2. With an empty map no query runs and store data is never dispatched.
        ArrayList inapps = new ArrayList();
        ArrayList subs = new ArrayList();
        // The caller's map is kept as given and is read later by purchase, restore, sync and the
        // dispatch overrides.
        this.productTypes = productTypes;

        for (Map.Entry<String, Backend.ProductType> entry : productTypes.entrySet()) {
            String productId = entry.getKey();
            QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();
            product.setProductId(productId);

            if (entry.getValue() == Backend.ProductType.Subscription) {
                product.setProductType(BillingClient.ProductType.SUBS);
                subs.add(product.build());
            } else {
                product.setProductType(BillingClient.ProductType.INAPP);
                inapps.add(product.build());
            }
        }

        ArrayList batches = new ArrayList();
        if (!inapps.isEmpty()) {
            batches.add(inapps);
            // The counter is raised for all batches before the first request is sent, so a fast
            // first callback cannot bring it to zero early.
            this.pendingSkuQueries.incrementAndGet();
        }
        if (!subs.isEmpty()) {
            batches.add(subs);
            this.pendingSkuQueries.incrementAndGet();
        }

        for (Object obj : batches) {
            ArrayList productList = (ArrayList) obj;
            QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
            params.setProductList(productList);

            // Each batch gets its own request; the callbacks may return in either order, and the
            // counter handles that.
            this.billingClient.queryProductDetailsAsync(params.build(), (billingResult, queryResult) -> {
                this.onSkuDetailsResponse(billingResult, queryResult);
                this.onSkuQueryCompleted();
            });
        }
    }

    //BaseIAPClientManager
    @Override
    public void restorePurchases(int transactionId) {
        // Queries subscriptions and one-time products at the same time and dispatches each owned
        // purchase under transactionId with its acknowledgement state; the restore finishes once
        // both callbacks have counted down.
        this.restoreTransactionId = transactionId;
        // Set before either query starts, because both callbacks decrement it.
        this.pendingPurchaseQueries.set(2);
        this.queryInProgress.set(true);
        this.restoreErrorMessage = "";

        final QueryPurchasesParams subParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        // Every subscription purchase is reported, with the acknowledged flag matching
        // purchase.isAcknowledged(), and none is queued for consumption; a failed or null result
        // still counts down.
        PurchasesResponseListener subListener = (billingResult, list) -> {
            if (isResultOk(billingResult) && list != null) {

                for (Purchase purchase : list) {
                    this.hasTestPurchase |= purchase.getOriginalJson().contains("\"purchaseType\":0");
                    String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
                    Log.d("BillingClientManager", "restore/subs productId=" + productId + " stage=query acknowledged=" + purchase.isAcknowledged());
                    if (!purchase.isAcknowledged()) {
                        this.dispathOnTransactionSuccessed(transactionId, false, purchase, this.hasTestPurchase);
                    } else {
                        this.dispathOnTransactionSuccessed(transactionId, true, purchase, this.hasTestPurchase);
                    }
                }

                this.onRestoreQueryCompleted(billingResult);
            } else {
                this.onRestoreQueryCompleted(billingResult);
            }
        };
        this.billingClient.queryPurchasesAsync(subParams, subListener);

        QueryPurchasesParams inappParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener inappListener = (billingResult, list) -> {
            if (this.isResultOk(billingResult) && list != null) {

                for (Purchase purchase : list) {
                    this.hasTestPurchase |= purchase.getOriginalJson().contains("\"purchaseType\":0");
                    String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
                    Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(productId);
                    Log.d("BillingClientManager", "restore/inapp productId=" + productId + " stage=query acknowledged=" + purchase.isAcknowledged());
                    // Acknowledged consumables are consumed instead of reported, so they are not
                    // restored to the caller. Unacknowledged consumables are queued and reported
                    // so that finishTransaction can acknowledge and then consume them. Unlike in
                    // handlePurchase, these tokens are not added to ongoingPurchaseTokens.
                    if (purchase.isAcknowledged()) {
                        if (Backend.ProductType.Consumable == productType) {
                            Log.d("BillingClientManager", "restore/inapp productId=" + productId + " stage=consume_recovery");
                            this.recoverConsumable(purchase);
                        } else {
                            this.dispathOnTransactionSuccessed(transactionId, true, purchase, this.hasTestPurchase);
                        }
                    } else {
                        if (Backend.ProductType.Consumable == productType) {
                            this.markForConsume(purchase);
                        }
                        this.dispathOnTransactionSuccessed(transactionId, false, purchase, this.hasTestPurchase);
                    }
                }

                this.onRestoreQueryCompleted(billingResult);
            } else {
                this.onRestoreQueryCompleted(billingResult);
            }
        };

        this.billingClient.queryPurchasesAsync(inappParams, inappListener);
    }

    //BaseIAPClientManager
    @Override
    public void setOptimalIAPList(String optimalIAPList) {
        // Forwarded to the logger unchanged.
        IAPLogger.getInstance().setOptimalIAPList(optimalIAPList);
    }

    //BaseIAPClientManager
    @Override
    public void setSource(String source) {
        // Forwarded to the logger unchanged.
        IAPLogger.getInstance().setSource(source);
    }

    //BaseIAPClientManager
    @Override
    public void syncPurchases() {
        // Reports owned purchases through dispatchOnAppendSyncResult, without a transaction id,
        // and ends with dispatchOnSyncFinished once both queries have counted down. It resets
        // restoreErrorMessage and shares pendingPurchaseQueries with restorePurchases.
        this.pendingPurchaseQueries.set(2);
        this.queryInProgress.set(true);
        this.restoreErrorMessage = "";

        QueryPurchasesParams subParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        PurchasesResponseListener subListener = (billingResult, list) -> {
            if (!isResultOk(billingResult)) {
                onSyncQueryCompleted(billingResult);
                return;
            }

            // Every subscription purchase is appended with true as the first argument, whatever
            // its acknowledgement state.
            for (Purchase purchase : list) {
                hasTestPurchase |= purchase.getOriginalJson().contains("\"purchaseType\":0");
                String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
                Log.d("BillingClientManager", "sync/subs productId=" + productId + " stage=append_result");
                dispatchOnAppendSyncResult(Boolean.valueOf(true),
                        productId,
                        purchase.getOrderId(),
                        purchase.getPurchaseToken(),
                        purchase.isAcknowledged());
            }

            onSyncQueryCompleted(billingResult);
        };
        this.billingClient.queryPurchasesAsync(subParams, subListener);


        QueryPurchasesParams inappParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        PurchasesResponseListener inappListener = (billingResult, list) -> {
            if (!isResultOk(billingResult)) {
                onSyncQueryCompleted(billingResult);
                return;
            }

            for (Purchase purchase : list) {
                this.hasTestPurchase |= purchase.getOriginalJson().contains("\"purchaseType\":0");
                String productId = purchase.getProducts().isEmpty() ? "" : (String) purchase.getProducts().get(0);
                String purchaseToken = purchase.getPurchaseToken();
                Backend.ProductType productType = (Backend.ProductType) this.productTypes.get(productId);
                Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=query acknowledged=" + purchase.isAcknowledged());
                // A purchased but unacknowledged purchase is appended with false unless it is
                // already tracked or its product is unregistered; it is then tracked, so repeated
                // syncs append it only once until finishTransaction runs. Acknowledged purchases
                // are appended with true, except consumables, which are consumed, and unknown
                // products, which are skipped. Pending purchases match neither branch and are
                // ignored.
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && !purchase.isAcknowledged()) {
                    if (ongoingPurchaseTokens.contains(purchaseToken)) {
                        Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=skip_ongoing");
                    } else if (null == productType) {
                        Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=skip_unknown");
                    } else {
                        Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=append_unack_result");
                        ongoingPurchaseTokens.add(purchaseToken);
                        markForConsume(purchase);

                        dispatchOnAppendSyncResult(Boolean.valueOf(false),
                                productId,
                                purchase.getOrderId(),
                                purchaseToken,
                                purchase.isAcknowledged());
                    }
                } else if (purchase.isAcknowledged()) {
                    if (Backend.ProductType.Consumable == productType) {
                        Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=consume_recovery");
                        this.recoverConsumable(purchase);
                    } else if (null == productType) {
                        Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=skip_unknown");
                    } else {
                        Log.d("BillingClientManager", "sync/inapp productId=" + productId + " stage=append_result");
                        dispatchOnAppendSyncResult(Boolean.valueOf(true),
                                productId,
                                purchase.getOrderId(),
                                purchaseToken,
                                purchase.isAcknowledged());
                    }
                }
            }

            // Counted down after the loop, so when this is the last query every append precedes
            // dispatchOnSyncFinished.
            onSyncQueryCompleted(billingResult);
        };

        this.billingClient.queryPurchasesAsync(inappParams, inappListener);
    }
}
