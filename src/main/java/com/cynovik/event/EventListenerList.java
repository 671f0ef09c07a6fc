/*
 * Stores listeners grouped by integer id, each group a CopyOnWriteArrayList created on the first
 * put for that id. Each method locks on this instance while touching the map, but get returns the
 * live list, so callers iterate it outside the lock.
 */
package com.cynovik.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventListenerList
{
    private final HashMap listenersById = new HashMap();

    public synchronized void clear()
    {
        listenersById.clear();
    }

    @Nullable
    public CopyOnWriteArrayList<EventListener> get(@NonNull int id)
    {
        CopyOnWriteArrayList<EventListener> result;
        synchronized (this)
        {
            @SuppressWarnings("unchecked") CopyOnWriteArrayList<EventListener> list = (CopyOnWriteArrayList<EventListener>) listenersById.get(id);
            result = list != null ? list : null;
        }
        return result;
    }

    public synchronized void put(@NonNull int id, @NonNull EventListener listener)
    {
        @SuppressWarnings("unchecked") CopyOnWriteArrayList<EventListener> listenerList = (CopyOnWriteArrayList<EventListener>) listenersById.get(id);

        if (listenerList == null)
        {
            listenerList = new CopyOnWriteArrayList<>();
            listenersById.put(id, listenerList);
        }

        // Adding the same listener twice under one id is ignored, so it is notified once per
        // event; the match uses equals.
        if (listenerList.contains(listener))
        {
            return;
        }

        listenerList.add(listener);
    }

    public synchronized void remove(@NonNull int id, @NonNull EventListener listener)
    {
        final CopyOnWriteArrayList<EventListener> listenerList = (CopyOnWriteArrayList<EventListener>) listenersById.get(id);

        if (listenerList == null)
        {
            return;
        }

        // An emptied list stays in the map, and later puts for this id reuse it.
        listenerList.remove(listener);
    }
}
