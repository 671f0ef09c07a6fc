package com.miterix.interfaces;

/**
 * Receives the SDK's error reports (see PhoenixErrorChecker). exception may be null.
 */
public interface PhoenixErrorListener {
    void onError(String name, String description, Exception exception);
}
