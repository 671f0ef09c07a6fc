/*
 * Event marking a purchase attempt, identified by the string resource event_purchase_attempt,
 * using the raw Event type with no typed sender or payload.
 */
package com.alvolor.sharedlibs.billing;

import androidx.annotation.NonNull;

import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.event.Event;

public class PurchaseAttemptEvent extends Event {
    @NonNull
    @Override
    public int getId() {
        return R.string.event_purchase_attempt;
    }
}
