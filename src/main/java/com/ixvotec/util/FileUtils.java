package com.ixvotec.util;

import java.io.Closeable;

/**
 * File helpers.
 */
public class FileUtils {

    /** Closes quietly; null is ignored. */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
