package com.alvolor.sharedlibs.billing;

/**
 * The purchaseState of a store purchase JSON: 0 purchased, 1 canceled, 2 pending. Any other value
 * is UNKNOWN.
 */
public enum PurchaseState {
    PURCHASED(0),
    CANCELED(1),
    PENDING(2),
    UNKNOWN(-1);

    private final int value;

    PurchaseState(int value) {
        this.value = value;
    }

    public static PurchaseState fromValue(int value) {
        for (PurchaseState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
