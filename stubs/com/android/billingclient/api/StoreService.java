// Stand-in for the Play Store billing service behind Play Billing Library 8: its catalogue and the purchases it has recorded. Unpaid unless a test sets it paid.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Package-private: only code in this package (the billing stand-in and test code placed in the
 * same package among the tests) can reach it. Nothing in the program can make it paid.
 */
final class StoreService {
    /** When false, every purchase flow ends without payment and nothing is ever owned. */
    static boolean paid = false;
    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** Every purchase recorded, by token, including consumed and replaced ones. */
    static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    static final List<BillingClient> connectedClients = new ArrayList<>();
    /** Not reset: order ids stay unique, as the store's are. */
    private static int orderCount = 0;

    private StoreService() {
    }

    static synchronized void reset() {
        paid = false;
        catalogue.clear();
        purchases.clear();
        connectedClients.clear();
    }

    static boolean isOwned(JSONObject purchase) {
        return !purchase.optBoolean("consumed") && !purchase.optBoolean("replaced");
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> owned = new ArrayList<>();
        for (JSONObject record : purchases.values()) {
            if (isOwned(record) && productType.equals(record.optString("productType"))) {
                owned.add(toPurchase(record));
            }
        }
        return owned;
    }

    static synchronized JSONObject ownedRecord(String purchaseToken) {
        JSONObject record = purchaseToken == null ? null : purchases.get(purchaseToken);
        return record != null && isOwned(record) ? record : null;
    }

    static synchronized boolean ownsProduct(String productId) {
        for (JSONObject record : purchases.values()) {
            if (isOwned(record) && productId.equals(record.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    /** Keys the service keeps beside a purchase's own JSON: not shown to the app. */
    private static final String[] SERVICE_KEYS = {"productType", "consumed", "replaced", "paymentState", "expiryTime"};

    /**
     * Records a paid purchase of the product; a subscription replaces the one named by
     * oldPurchaseToken, and runs for the offer's first pricing phase (payment state 2 when that
     * phase is a free trial).
     */
    static synchronized Purchase charge(String packageName, ProductDetails details, String offerToken, String oldPurchaseToken) {
        try {
            boolean subscription = BillingClient.ProductType.SUBS.equals(details.getProductType());
            JSONObject record = new JSONObject();
            record.put("orderId", String.format("GPA.3300-0000-0000-%05d", ++orderCount));
            record.put("packageName", packageName);
            record.put("productId", details.getProductId());
            record.put("purchaseTime", System.currentTimeMillis());
            record.put("purchaseState", 0);
            record.put("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
            record.put("quantity", 1);
            record.put("autoRenewing", subscription);
            record.put("acknowledged", false);
            record.put("productType", details.getProductType());
            if (subscription) {
                for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                    if (offer.getOfferToken().equals(offerToken)) {
                        ProductDetails.PricingPhase first = offer.getPricingPhases().getPricingPhaseList().get(0);
                        record.put("paymentState", first.getPriceAmountMicros() == 0 ? 2 : 1);
                        record.put("expiryTime", ZonedDateTime.now(ZoneOffset.UTC).plus(Period.parse(first.getBillingPeriod())).toInstant().toEpochMilli());
                    }
                }
            }
            JSONObject old = ownedRecord(oldPurchaseToken);
            if (old != null) {
                old.put("replaced", true);
                record.put("linkedPurchaseToken", oldPurchaseToken);
            }
            purchases.put(record.getString("purchaseToken"), record);
            return toPurchase(record);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase as the app sees it: the JSON without the service's own bookkeeping keys. */
    static Purchase toPurchase(JSONObject record) {
        try {
            JSONObject json = new JSONObject(record.toString());
            for (String key : SERVICE_KEYS) {
                json.remove(key);
            }
            String text = json.toString();
            return new Purchase(text, sign(text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in holds no signing key: its signature is a digest of the purchase JSON. */
    static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
