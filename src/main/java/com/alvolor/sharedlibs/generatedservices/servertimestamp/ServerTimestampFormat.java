/*
 * Lists the timestamp formats the service can request; each constant's toString gives the value
 * sent as the "format" query parameter.
 */
package com.alvolor.sharedlibs.generatedservices.servertimestamp;

public enum ServerTimestampFormat {
    UNIX("unixstamp");

    private final String formatName;

    private ServerTimestampFormat(String formatName) {
        this.formatName = formatName;
    }

    @Override
    public String toString() {
        return this.formatName;
    }
}
