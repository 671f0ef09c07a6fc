/*
 * Event raised when a purchase finishes, carrying an Object sender, a String payload and whether
 * the item was already owned. Its id is the resource event_purchase_complete.
 */
package com.alvolor.sharedlibs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.event.Event;

public class PurchaseCompleteEvent extends Event<Object, String> {

    /**
     * Set once by the constructor, so listeners can tell a new purchase from one the user already
     * owned.
     */
    private boolean alreadyOwned;
    
    public PurchaseCompleteEvent(@Nullable Object sender, @Nullable String payload, boolean iAlreadyOwned) {
        super(sender, payload);
        alreadyOwned = iAlreadyOwned;
    }

    @NonNull
    @Override
    public int getId() {
        return R.string.event_purchase_complete;
    }

    public boolean isAlreadyOwned() {
        return this.alreadyOwned;
    }
}
