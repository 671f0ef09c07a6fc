/*
 * Holds one price already split into an amount in units, a currency and a subscription type. The
 * three values are fixed at construction and only read back through the getters. No checks are
 * made, so a null currency or type is kept as given.
 */
package com.miterix.unifiediap;

/**
 * A price string "micros;currency[;period]" read back into units, currency and subscription type.
 */
public class ParsedItemPrice {
    private final double itemPrice;
    private final String itemCurrency;
    private final String subscriptionType;

    public ParsedItemPrice(double itemPrice, String itemCurrency, String subscriptionType) {
        this.itemPrice = itemPrice;
        this.itemCurrency = itemCurrency;
        this.subscriptionType = subscriptionType;
    }

    public String getItemCurrency() {
        return itemCurrency;
    }
    public double getItemPrice() {
        return itemPrice;
    }
    public String getSubscriptionType() {
        return subscriptionType;
    }
}
