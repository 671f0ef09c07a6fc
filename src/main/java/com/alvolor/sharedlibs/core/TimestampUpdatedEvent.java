/*
 * Event dispatched after a new timestamp is stored, identified by the resource
 * event_timestamp_updated and carrying no sender or payload.
 */
package com.alvolor.sharedlibs.core;

import androidx.annotation.NonNull;

import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.event.Event;

public class TimestampUpdatedEvent extends Event {

    @NonNull
    @Override
    public int getId() {
        return R.string.event_timestamp_updated;
    }

}
