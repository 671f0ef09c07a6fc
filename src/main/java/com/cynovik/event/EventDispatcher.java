/*
 * Routes each event to the listeners registered under the id the event reports, keeping the
 * registrations in an EventListenerList.
 */
package com.cynovik.event;

import androidx.annotation.NonNull;

import com.alvolor.sharedlibs.event.Event;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher
{
    private EventListenerList listenerList = new EventListenerList();

    public <E extends Event> void addListener(@NonNull int id, @NonNull EventListener<E> listener)
    {
        listenerList.put(id, listener);
    }

    public <E extends Event> void dispatch(@NonNull E event)
    {
        // The key is event.getId(), so a listener only receives events whose id matches the id it
        // was added with.
        CopyOnWriteArrayList<EventListener> listeners = listenerList.get(event.getId());

        if (listeners != null)
        {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
            // during dispatch don't change this loop.
            for (EventListener listener : listeners)
            {
                //noinspection unchecked
                listener.onEvent(event);
            }
        }
    }

    public void dispose()
    {
        listenerList.clear();
    }

    public <E extends Event> void removeListener(@NonNull int id, @NonNull EventListener<E> listener)
    {
        listenerList.remove(id, listener);
    }
}
