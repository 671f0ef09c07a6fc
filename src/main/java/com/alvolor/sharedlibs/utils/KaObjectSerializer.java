/*
 * Lazily creates one shared ObjectSerializer; the synchronized getter guarantees a single
 * instance, whose synchronized methods then serialize every file access.
 */
package com.alvolor.sharedlibs.utils;

/**
 * The process-wide ObjectSerializer.
 */
public class KaObjectSerializer extends ObjectSerializer {

    private static KaObjectSerializer sharedInstance;

    public static synchronized ObjectSerializer getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KaObjectSerializer();
        }
        return sharedInstance;
    }
}
