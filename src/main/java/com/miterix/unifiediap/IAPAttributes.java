/*
 * Gathers what one purchase event needs: product, transaction ids, verification flags from
 * PurchaseTypeAttributes, a price rounded to cents, a currency and a receipt string. The
 * constructor fixes most values. Only the product id and subscription type can change afterwards,
 * which IAPLogger uses to append a bundle suffix and attach the billing period. toString gives a
 * bar-separated summary for logging.
 */
package com.miterix.unifiediap;

import androidx.annotation.NonNull;

public class IAPAttributes
{

    private String subscriptionType = "";
    /**
     * Not final, because setProductId may overwrite the receipt's id after construction.
     */
    private String productId;
    private final boolean sandbox;
    private final boolean verified;
    private final boolean subscription;
    private final String transactionId;
    private final String originalTransactionId;
    private final String source;
    private final double displayPrice;
    private final String displayCurrency;
    private final String errorString;
    private final String receiptString;

    public IAPAttributes(BillingReceipt receipt, String source, double price, String currency, PurchaseTypeAttributes attributes) {
        this.productId = receipt.getProductId();
        this.sandbox = attributes.isSandbox();
        this.verified = attributes.isVerified();
        // Subscription status comes from the receipt's auto-renew flag, not from a product type.
        this.subscription = receipt.isAutoRenewing();

        this.transactionId = receipt.getOrderId();

        // An id containing ".." is treated as belonging to the part before its first "..". For
        // example "ABC.1..2" gives original id "ABC.1", while ids without ".." are their own
        // original.
        if (this.transactionId != null && this.transactionId.contains(("..")))
        {
            this.originalTransactionId = this.transactionId.split("\\.\\.")[0];
        }
        else
        {
            this.originalTransactionId = this.transactionId;
        }
        this.source = source;

        // Rounds to two decimals: 1.236 becomes 123.6, rounds to 124 and gives 1.24. The -1 that
        // failure paths pass stays -1.0.
        double roundedPrice = ((double)Math.round(price * 100d)) / 100d;
        this.displayPrice = roundedPrice;

        this.displayCurrency = currency;
        this.errorString = attributes.getErrorString();
        this.receiptString = buildReceiptString(receipt);
    }

    /**
     * Returns the raw JSON when the receipt has one. Otherwise, as for the placeholder receipts,
     * it builds a JSON-shaped object of six fields, quoting the string values and leaving time and
     * state as bare numbers.
     */
    private String buildReceiptString(BillingReceipt receipt) {
        if (receipt.getOriginalJsonString() != null && !receipt.getOriginalJsonString().isEmpty())
        {
            return receipt.getOriginalJsonString();
        }

        StringBuilder receiptString = new StringBuilder();

        String orderId = "\"orderId\":\"" + receipt.getOrderId() + "\",";
        String packageName = "\"packageName\":\"" + receipt.getPackageName() + "\",";
        String productId = "\"productId\":\"" + receipt.getProductId() + "\",";
        String purchaseTime = "\"purchaseTime\":" + receipt.getPurchaseTime() + ",";
        String purchaseState = "\"purchaseState\":" + receipt.getPurchaseState() + ",";
        // The last field has no trailing comma so the closing brace follows it directly.
        String purchaseToken = "\"purchaseToken\":\"" + receipt.getPurchaseToken() + "\"";

        receiptString.append("{");
        receiptString.append(orderId);
        receiptString.append(packageName);
        receiptString.append(productId);
        receiptString.append(purchaseTime);
        receiptString.append(purchaseState);
        receiptString.append(purchaseToken);
        receiptString.append("}");

        return receiptString.toString();
    }

    public String getDisplayCurrency() {
        return displayCurrency;
    }
    public double getDisplayPrice() {
        return displayPrice;
    }
    public String getErrorString() {
        return errorString;
    }
    public String getOriginalTransactionId() {
        return originalTransactionId;
    }
    public String getProductId() {
        return productId;
    }
    public String getReceiptString() {
        return receiptString;
    }
    public String getSource() {
        return source;
    }
    public @NonNull String getSubscriptionType() {
        return subscriptionType;
    }
    public String getTransactionId() {
        return transactionId;
    }
    public boolean isSandbox() {
        return sandbox;
    }
    public boolean isSubscription() {
        return subscription;
    }
    public boolean isVerified() {
        return verified;
    }

    /**
     * Lets the logger replace the receipt's id, either with a caller-given id or with the current
     * id followed by "_" and the bundle id.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }
    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType != null ? subscriptionType : "";
    }

    @Override
    public @NonNull String toString() {
        return "["
            + this.productId + " | "
            + (this.sandbox ? "isSandbox" : "notSandbox") + " | "
            + (this.verified ? "isVerified" : "notVerified") + " | "
            + (this.subscription ? "isSubscription" : "notSubscription") + " | "
            + this.transactionId + " | "
            + this.originalTransactionId + " | "
            + this.source + " | "
            + this.displayPrice + " | "
            + this.displayCurrency + " | "
            + this.subscriptionType + " | "
            + this.errorString
        + "]";
    }

}
