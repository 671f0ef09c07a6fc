/*
 * Exposes one process-wide EventDispatcher through static methods, so code anywhere can register
 * listeners by id and dispatch events without holding a dispatcher reference.
 */
package com.cynovik.event;

import androidx.annotation.NonNull;

import com.alvolor.sharedlibs.event.Event;

public final class EagerEventDispatcher
{
    /**
     * Shared by every static call and created when the class loads.
     */
    private static EventDispatcher dispatcher = new EventDispatcher();

    public static <E extends Event> void addListener(@NonNull int id, @NonNull EventListener<E> listener)
    {
        dispatcher.addListener(id, listener);
    }

    public static <E extends Event> void dispatch(@NonNull E event)
    {
        dispatcher.dispatch(event);
    }

    public static <E extends Event> void removeListener(@NonNull int id, @NonNull EventListener listener)
    {
        dispatcher.removeListener(id, listener);
    }
}
