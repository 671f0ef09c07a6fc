package com.cynovik.interfaces;

/**
 * Told after a send that the server answered with 200.
 */
public interface LogSentListener {
    void onLogsSent();
}
