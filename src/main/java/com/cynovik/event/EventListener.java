package com.cynovik.event;

/**
 * Receives the events dispatched under the id it was added with.
 */
public interface EventListener<E> {
    void onEvent(E event);
}
