package com.alvolor.helpchatter;

/**
 * Completion callback without a result. Callers run it as invoke() or as onComplete(); both do
 * the same.
 */
public interface CompletionCallback {
    void onComplete();

    default void invoke() {
        onComplete();
    }
}
