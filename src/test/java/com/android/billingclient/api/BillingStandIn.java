package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test-only access to the billing stand-in's service: its catalogue, the paid switch (which no
 * program code can reach), a dropped connection, and its purchase records.
 */
public final class BillingStandIn {
    private BillingStandIn() {
    }

    public static void reset() {
        StoreService.reset();
    }

    public static void setPaid(boolean paid) {
        StoreService.paid = paid;
    }

    public static void addInApp(String productId, String title, long priceMicros, String currency) {
        add(new ProductDetails(productId, BillingClient.ProductType.INAPP, title, title + " description",
                new ProductDetails.OneTimePurchaseOfferDetails(priceMicros, currency), null));
    }

    /** A subscription with one offer; a free trial adds a first free phase of one week. */
    public static void addSubscription(String productId, String title, String billingPeriod, long priceMicros, String currency, boolean freeTrial) {
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        if (freeTrial) {
            phases.add(new ProductDetails.PricingPhase(0, currency, "P1W"));
        }
        phases.add(new ProductDetails.PricingPhase(priceMicros, currency, billingPeriod));
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(productId + ":base", Collections.emptyList(), phases);
        add(new ProductDetails(productId, BillingClient.ProductType.SUBS, title, title + " description",
                null, Arrays.asList(offer)));
    }

    private static void add(ProductDetails details) {
        synchronized (StoreService.class) {
            StoreService.catalogue.put(details.getProductId(), details);
        }
    }

    /**
     * The store records the catalogue product as owned without a purchase flow in this app, as a
     * Play Pass grant or a purchase made elsewhere does; subscriptions take their first offer.
     */
    public static Purchase grant(String packageName, String productId) {
        ProductDetails details = StoreService.catalogue.get(productId);
        String offerToken = details.getSubscriptionOfferDetails() == null ? null : details.getSubscriptionOfferDetails().get(0).getOfferToken();
        return StoreService.charge(packageName, details, offerToken, null);
    }

    /** The service drops every connection, as when the Play Store app is updated. */
    public static void disconnect() {
        List<BillingClient> clients;
        synchronized (StoreService.class) {
            clients = new ArrayList<>(StoreService.connectedClients);
            StoreService.connectedClients.clear();
        }
        for (BillingClient client : clients) {
            client.serviceDisconnected();
        }
    }

    /** The service's record of a purchase (with its own keys such as productType), or null. */
    public static JSONObject record(String purchaseToken) {
        synchronized (StoreService.class) {
            JSONObject record = StoreService.purchases.get(purchaseToken);
            try {
                return record == null ? null : new JSONObject(record.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static List<Purchase> owned(String productType) {
        return StoreService.ownedPurchases(productType);
    }
}
