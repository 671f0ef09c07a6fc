package com.alvolor.sharedlibs.generatedservices.servertimestamp;

/**
 * Server time in unix seconds.
 */
public class ServerTimestamp {
    public final long value;

    public ServerTimestamp(long value) {
        this.value = value;
    }
}
