/*
 * Wraps the Play Billing client so store code can connect, query products and purchases, launch
 * purchase, subscription and upgrade flows, and acknowledge or consume purchases. The constructor
 * builds one BillingClient with pending one-time purchases enabled and this object as its purchase
 * listener, which forwards every update to the BillingClientListener. initialize() must run before
 * other calls; the connecting and initialized flags keep it from starting a second connection and
 * are cleared on disconnect so it can run again. Query results go straight to the caller's
 * listeners, while acknowledge and consume results are turned into the app's own listener
 * callbacks. The launch methods need a Product whose ProductDetails were filled from
 * querySkuDetails() results.
 */
package com.alvolor.store.billingv3;

import android.app.Activity;
import android.content.Context;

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
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.alvolor.store.Product;
import com.alvolor.store.billingv3.interfaces.AcknowledgeListener;
import com.alvolor.store.billingv3.interfaces.BillingClientListener;
import com.alvolor.store.billingv3.interfaces.ConsumeListener;

import java.util.ArrayList;
import java.util.List;

public class BillingClientV3 implements PurchasesUpdatedListener {
    /**
     * Receives setup, disconnect and purchase-update events.
     */
    private final BillingClientListener billingClientListener;
    private BillingClient billingClient;
    /**
     * True from startConnection() until the setup or disconnect callback arrives; it blocks a
     * second initialize().
     */
    private boolean connecting = false;
    /**
     * Set on any setup callback, whatever the setup response code.
     */
    private boolean initialized = false;

    private final Context context;

    private List pendingList = new ArrayList();

    public BillingClientV3(Context context, final BillingClientListener billingClientListener) {
        this.billingClientListener = billingClientListener;
        this.context = context;
        // The method reference sends purchase updates to onPurchasesUpdated below.
        this.billingClient = BillingClient.newBuilder(this.context)
                                .enablePendingPurchases(
                                        PendingPurchasesParams.newBuilder()
                                            .enableOneTimeProducts()
                                            .build()
                                )
                                .setListener(this::onPurchasesUpdated)
                                .build();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    public void acknowledgePurchase(Purchase purchase, AcknowledgeListener acknowledgeListener) {
        // Only PURCHASED purchases are acknowledged; any other state, such as pending, is reported
        // as failed with the fixed code 999 and the store is not contacted.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A purchase that is already acknowledged succeeds at once, with no store call.
            if(purchase.isAcknowledged()) {
                acknowledgeListener.onPurchaseAcknowledged(purchase);
            } else {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Asynchronous: the listener is called later from the billing callback, with OK
                // mapped to success and any other code passed through.
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    acknowledgeListener.onPurchaseAcknowledged(purchase);
                                } else {
                                    acknowledgeListener.onPurchaseAcknowledgeFailed(purchase, billingResult.getResponseCode());
                                }
                            }
                        });


            }
        } else {
            acknowledgeListener.onPurchaseAcknowledgeFailed(purchase, 999);
        }
    }

    public void consumePurchase(Purchase purchase, ConsumeListener consumeListener) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // Asynchronous; the outcome reaches consumeListener from the billing callback.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumeListener.onPurchaseConsumed(purchase);
                } else {
                    // Neither listener callback fires for this code, so a caller waiting for one
                    // gets no answer.
                    if (billingResult.getResponseCode() == -1) {
                        // response code -1 is not reported to the listener
                    } else {
                        consumeListener.onPurchaseConsumeFailed(purchase, billingResult.getResponseCode());
                    }

                }
            }
        });
    }

    public void debugConsume(Purchase purchase, ConsumeResponseListener consumeListener) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The caller's listener gets the raw result, with no mapping.
        billingClient.consumeAsync(consumeParams, consumeListener);
    }

    public boolean getBillingClientIsReady() {
        // Gives the live connection state, unlike isInitialized(), which only records that setup
        // reported back.
        return billingClient.isReady();
    }

    /**
     * Tells us if this billing client provides productDetails (always so with Billing 8).
     * @return true if product details are supported, otherwise false
     */
    public boolean getIsProductDetailsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void initialize() {
        // Calls made while a connection is in progress or already set up are ignored.
        if (connecting || initialized) {
            return;
        }
        connecting = true;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                initialized = true;
                connecting = false;
                billingClientListener.onInitializationFinished();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing both flags lets a later initialize() reconnect.
                initialized = false;
                connecting = false;
                billingClientListener.onBillingServiceDisconnected();
            }
        });
    }

    public void purchase(Activity activity, Product product) {
        // The details must already be set by Product.updateProductDetails(); the flow is built
        // from them alone, with no offer token.
        ProductDetails productDetails = product.getProductDetails();
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    public void queryIAPPurchaseHistoryAsync(boolean allCardsSku, final PurchasesResponseListener purchasesResponseListener) {
        // Queries the in-app purchases currently owned. Billing 8 has only the params form of the
        // query, so allCardsSku no longer changes anything.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // The result, which covers purchases currently owned, goes straight to the caller's
        // listener.
        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                purchasesResponseListener
        );
    }

    public void querySkuDetails(
        final List<String> productIds,
        final String productType,
        ProductDetailsResponseListener listener
    ) {
        // One request goes out per id, so the listener fires once per id, each time for a single
        // product, in no fixed order. An empty list sends no request.
        for (String id : productIds) {
                ImmutableList productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(productType)
                                .build()
                );

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        listener
                );
            }
    }

    public void querySubscriptionsPurchaseHistoryAsync(boolean allCardsSku, final PurchasesResponseListener purchasesResponseListener) {
        // allCardsSku does not affect the query; only subscription purchases are requested.
        QueryPurchasesParams purchasesQueryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(
                purchasesQueryParams,
                purchasesResponseListener
        );
    }

    public void subscribe(Activity activity, Product product) {
        ProductDetails productDetails = product.getProductDetails();
        // Stays empty when no offer carries a usable token.
        String offerToken="";
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if(offerDetailsList != null) {
            // Takes the first offer with a non-empty token. If the list is null or every token is
            // empty, the flow is launched without one.
            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                offerToken = offerDetails.getOfferToken();
                if (offerToken.isEmpty() == false) {
                    break;
                }
            }
        }

        ImmutableList productDetailsParamsList;
        if (offerToken.isEmpty() == false) {
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );
        } else {
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );
        }


        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    public void upgradeSubscription(Activity activity, Purchase oldPurchase, Product newProduct) {
        ProductDetails productDetails = newProduct.getProductDetails();
        String offerToken = "";
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if(offerDetailsList != null) {
            // Same offer selection as subscribe().
            for (int i = 0; i < productDetails.getSubscriptionOfferDetails().size(); ++i) {
                offerToken = productDetails.getSubscriptionOfferDetails().get(i).getOfferToken();
                if (offerToken.isEmpty() == false) {
                    break;
                }
            }
        }
        ImmutableList productDetailsParamsList;
        if (offerToken.isEmpty() == false) {
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );
        } else {
            productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );
        }


        // The old purchase token tells the store which subscription the new product replaces.
        BillingFlowParams.SubscriptionUpdateParams updateParams =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                        .build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(updateParams)
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Forwards the result unchanged; purchases may be null.
        this.billingClientListener.onPurchasesUpdated(billingResult, purchases);
    }
}
