/*
 * Parses a store purchase JSON into immutable fields and keeps the raw text so it can be logged
 * unchanged. The two constructors that take no JSON build empty placeholder receipts with quantity
 * -1. A parsed receipt with no quantity key gets 1 instead. IAPAttributes reads these getters to
 * fill an event, and it falls back to rebuilding a receipt string only when the raw JSON is empty.
 */
package com.miterix.unifiediap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingReceipt {
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final int quantity;
    private final boolean autoRenewing;
    private final boolean acknowledged;

    private final String originalJsonString;

    public BillingReceipt() {
        orderId = "";
        packageName = "";
        productId = "";
        purchaseTime = 0;
        purchaseState = 0;
        purchaseToken = "";
        quantity = -1;
        autoRenewing = false;
        acknowledged = false;
        originalJsonString = "";
    }
    public String getOrderId() {
        return orderId;
    }
    public String getOriginalJsonString() {
        return originalJsonString;
    }
    public String getPackageName() { return packageName; }
    public String getProductId() {
        return productId;
    }
    public int getPurchaseState() {
        return purchaseState;
    }
    public long getPurchaseTime() {
        return purchaseTime;
    }
    public String getPurchaseToken() {
        return purchaseToken;
    }
    public int getQuantity() {
        return quantity;
    }
    public boolean isAcknowledged() {
        return acknowledged;
    }
    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Empty receipt that records only whether the product is a subscription. IAPLogger.logFailure
     * builds one when a failure has no purchase data, and its empty JSON string makes
     * IAPAttributes rebuild a receipt string from these blank fields.
     */
    public BillingReceipt(boolean isAuto) {
        orderId = "";
        packageName = "";
        productId = "";
        purchaseTime = 0;
        purchaseState = 0;
        purchaseToken = "";
        quantity = -1;
        autoRenewing = isAuto;
        acknowledged = false;
        originalJsonString = "";
    }

    /**
     * Throws JSONException when the text is not a JSON object. Each JsonUtil call passes the
     * default for its key, so for example a receipt without "autoRenewing" is read with false and
     * one without "quantity" with 1.
     */
    public BillingReceipt(String originalReceiptJson) throws JSONException {
        JSONObject jsonObject = new JSONObject(originalReceiptJson);

        orderId = JsonUtil.getString(jsonObject, "orderId", "");
        packageName = JsonUtil.getString(jsonObject, "packageName", "");
        productId = JsonUtil.getString(jsonObject, "productId", "");
        purchaseTime = JsonUtil.getLong(jsonObject, "purchaseTime", 0);
        purchaseState = JsonUtil.getInt(jsonObject, "purchaseState", 0);
        purchaseToken = JsonUtil.getString(jsonObject, "purchaseToken", "");

        quantity = JsonUtil.getInt(jsonObject, "quantity", 1);
        autoRenewing = JsonUtil.getBoolean(jsonObject, "autoRenewing", false);
        acknowledged = JsonUtil.getBoolean(jsonObject, "acknowledged", false);

        // Stored exactly as given so IAPAttributes can log the store's own receipt text instead of
        // a rebuilt one.
        originalJsonString = originalReceiptJson;
    }
}
