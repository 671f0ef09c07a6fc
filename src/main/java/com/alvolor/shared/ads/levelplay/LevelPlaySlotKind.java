/*
 * Lists the slot kinds; post-bid status and the one-based index come from declaration order, so
 * PB1 to PB5 must stay last and contiguous, and PB3 yields index 3.
 */
package com.alvolor.shared.ads.levelplay;

/**
 * Slot kind used by rewarded waterfall orchestration.
 */
public enum LevelPlaySlotKind {
    MADU_HIGH,
    MADU_MED,
    MADU_LOW,
    SINGLE,
    PB1,
    PB2,
    PB3,
    PB4,
    PB5;

    public boolean isPostBid() {
        return ordinal() >= PB1.ordinal();
    }

    public int postBidIndexOneBased() {
        if (!isPostBid()) {
            return 0;
        }
        return ordinal() - PB1.ordinal() + 1;
    }
}
