/*
 * Event raised when a purchase fails, with the Exception as payload and the product SKU in a
 * separate field. Its id is the resource event_purchase_failed.
 */
package com.alvolor.sharedlibs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.event.Event;

public class PurchaseFailedEvent extends Event<Object, Exception> {

    private String sku;

    public PurchaseFailedEvent(@Nullable Object sender, @Nullable Exception payload, String iSku) {
        super(sender, payload);

        // The SKU is stored as given, without a null check.
        this.sku = iSku;
    }

    @NonNull
    @Override
    public int getId() {
        return R.string.event_purchase_failed;
    }

    public String getSku()
    {
        return this.sku;
    }
}
