/*
 * Declares a native method that hands an error message and a key string to native code.
 */
package com.alvolor.shared.error;

public class KaError {
    public static native void log(String errorMessage, String keyString);
}
