/*
 * Throwable subclass carrying an int error code. Inside this package the simple name Error refers
 * to this class, not java.lang.Error.
 */
package com.alvolor.sharedlibs.core;

import androidx.annotation.NonNull;

import java.util.Locale;

public class Error extends Throwable {

    private int errorCode;

    public Error(int errorCode, @NonNull String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString()
    {
        // The English locale keeps digit formatting fixed; code 3 with message "x" gives "Error 3:
        // x".
        return String.format(Locale.ENGLISH, "Error %d: %s", getErrorCode(), getMessage());
    }

}
