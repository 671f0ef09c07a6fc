package com.alvolor.sharedlibs.event;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * When an event is dispatched, execution of the application would be paused until the execution of all listeners is complete.
 */
public class EventDispatcher {
    private EventListenerList listeners = new EventListenerList();

    public <E extends Event> void addListener(@NonNull int eventId, @NonNull EventListener<E> listener) {
        listeners.put(eventId, listener);
    }

    public <E extends Event> void removeListener(@NonNull int eventId, @NonNull EventListener<E> listener) {
        listeners.remove(eventId, listener);
    }

    public void dispose() {
        listeners.clear();
    }

    /**
     * The stored listeners are raw types, so every listener for an id receives the event whatever
     * type argument it was registered with.
     */
    @SuppressWarnings("unchecked")
    public <E extends Event> void dispatch(@NonNull E event) {
        // Iterating a CopyOnWriteArrayList works on a snapshot, so listeners may be added or removed from inside a listener.
        final CopyOnWriteArrayList<EventListener> listeners = this.listeners.get(event.getId());

        // An event id with no registered listeners is ignored.
        if (listeners == null) {
            return;
        }

        for (final EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
