/*
 * Holds one queued purchase: its wrapped receipt JSON and its price string. A null for either
 * becomes an empty string, so later empty checks never meet null.
 */
package com.miterix.unifiediap;

public class BacklogPurchase {
    private final String purchaseReceipt;
    private final String itemPrice;

    public BacklogPurchase(String purchaseReceipt, String itemPrice) {
        this.purchaseReceipt = purchaseReceipt != null ? purchaseReceipt : "";
        this.itemPrice = itemPrice != null ? itemPrice : "";
    }

    public String getItemPrice() {
        return itemPrice;
    }
    public String getPurchaseReceipt() {
        return purchaseReceipt;
    }
}
