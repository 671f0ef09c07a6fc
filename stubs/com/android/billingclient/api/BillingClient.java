// Stand-in for Play Billing Library 8: com.android.billingclient.api.BillingClient, talking to the stand-in StoreService; results arrive on the main thread like the library's.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final boolean autoServiceReconnection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingClientStateListener stateListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener, boolean autoServiceReconnection) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        this.autoServiceReconnection = autoServiceReconnection;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    /** Called by the service when it drops the connection. */
    void serviceDisconnected() {
        ready = false;
        if (stateListener != null) {
            stateListener.onBillingServiceDisconnected();
        }
    }

    /** With automatic reconnection the connection is made again when a call finds it dropped. */
    private BillingResult connection() {
        if (!ready && autoServiceReconnection && stateListener != null) {
            connect();
        }
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private void connect() {
        ready = true;
        synchronized (StoreService.class) {
            StoreService.connectedClients.add(this);
        }
    }

    /**
     * The connection always succeeds at once and setup always reports OK, whereas the library can
     * report errors such as BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        connect();
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
        synchronized (StoreService.class) {
            StoreService.connectedClients.remove(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** The stand-in service supports every feature it knows. */
    public BillingResult isFeatureSupported(String feature) {
        BillingResult connection = connection();
        if (connection.getResponseCode() != BillingResponseCode.OK) {
            return connection;
        }
        // Only the product-details feature reports OK; any other string, including features the
        // library does support, gives FEATURE_NOT_SUPPORTED.
        return FeatureType.PRODUCT_DETAILS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature " + feature);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult connection = connection();
        if (connection.getResponseCode() != BillingResponseCode.OK) {
            return connection;
        }
        if (params.productDetailsParamsList.isEmpty() || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product details given");
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (ProductType.SUBS.equals(details.getProductType()) && !hasOffer(details, item.offerToken)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs one of its offer tokens");
        }
        // The replacement mode in the update params is never read, so every upgrade or downgrade
        // is treated the same.
        String oldToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        if (oldToken != null && StoreService.ownedRecord(oldToken) == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "The old purchase token is not owned");
        }
        if (StoreService.ownsProduct(details.getProductId())) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        }
        // No purchase screen is shown: when StoreService.paid is set, the first product is charged
        // at once; otherwise the listener gets USER_CANCELED with null purchases.
        if (StoreService.paid) {
            Purchase purchase = StoreService.charge(activity.getPackageName(), details, item.offerToken, oldToken);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Purchase flow ended without payment"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        if (details.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                if (offer.getOfferToken().equals(offerToken)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult connection = connection();
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        if (connection.getResponseCode() == BillingResponseCode.OK) {
            synchronized (StoreService.class) {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    ProductDetails details = StoreService.catalogue.get(product.productId);
                    if (details != null && details.getProductType().equals(product.productType)) {
                        found.add(details);
                    } else {
                        unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND));
                    }
                }
            }
        }
        QueryProductDetailsResult queryResult = new QueryProductDetailsResult(found, unfetched);
        mainHandler.post(() -> listener.onProductDetailsResponse(connection, queryResult));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult connection = connection();
        List<Purchase> owned = connection.getResponseCode() == BillingResponseCode.OK
                ? StoreService.ownedPurchases(params.productType) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(connection, owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult response = update(params.purchaseToken, "acknowledged", false);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(response));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult response = update(params.purchaseToken, "consumed", true);
        mainHandler.post(() -> listener.onConsumeResponse(response, params.purchaseToken));
    }

    /** Sets the flag on an owned purchase; only one-time products can be consumed. */
    private BillingResult update(String purchaseToken, String flag, boolean oneTimeOnly) {
        BillingResult connection = connection();
        if (connection.getResponseCode() != BillingResponseCode.OK) {
            return connection;
        }
        synchronized (StoreService.class) {
            JSONObject record = StoreService.ownedRecord(purchaseToken);
            if (record == null || (oneTimeOnly && !ProductType.INAPP.equals(record.optString("productType")))) {
                return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user");
            }
            try {
                record.put(flag, true);
            } catch (JSONException e) {
                return result(BillingResponseCode.ERROR, e.getMessage());
            }
        }
        return result(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean autoServiceReconnection = false;

        private Builder() {
        }

        /**
         * The params are ignored, and build does not require this call, though the library's build
         * throws IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            autoServiceReconnection = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener, autoServiceReconnection);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
