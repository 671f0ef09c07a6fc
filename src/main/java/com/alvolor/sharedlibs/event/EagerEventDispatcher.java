/*
 * Routes events through one process-wide EventDispatcher held in a static field, so any listener
 * added here receives, on the dispatching thread, every event dispatched here with its ID.
 */
package com.alvolor.sharedlibs.event;

import androidx.annotation.NonNull;

public final class EagerEventDispatcher {
    private static EventDispatcher dispatcher = new EventDispatcher();

    /**
     * Returns only after every listener registered for the event's ID has run; an ID with no
     * listeners does nothing.
     */
    public static <E extends Event> void dispatch(@NonNull E event) {
        dispatcher.dispatch(event);
    }

    public static <E extends Event> void addListener(@NonNull int eventId, @NonNull EventListener<E> listener) {
        dispatcher.addListener(eventId, listener);
    }

    public static <E extends Event> void removeListener(@NonNull int eventId, @NonNull EventListener listener) {
        dispatcher.removeListener(eventId, listener);
    }
}
