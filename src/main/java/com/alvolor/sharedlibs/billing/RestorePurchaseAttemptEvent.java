/*
 * Event for a restore-purchases attempt, with a Boolean payload and an ExtraDetails record in the
 * public details field. Its id is the resource event_restore_purchase_attempt.
 */
package com.alvolor.sharedlibs.billing;

import androidx.annotation.NonNull;

import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.event.Event;

public class RestorePurchaseAttemptEvent extends Event<Object, Boolean> {

    public ExtraDetails details;

    public RestorePurchaseAttemptEvent(Object sender, boolean payload, ExtraDetails iDetails) {
        // The primitive boolean is autoboxed to Boolean for the Event base class.
        super(sender, payload);

        this.details = iDetails;
    }

    @NonNull
    @Override
    public int getId() {
        return R.string.event_restore_purchase_attempt;
    }
}
