package com.alvolor.sharedlibs;

/**
 * Callback type for results delivered later.
 */
public interface CompletionListener<T> {
}
