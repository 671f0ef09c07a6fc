package com.alvolor.helpchatter;

/**
 * The error-log address stays encoded in ErrorReporter and is not decoded here: decode gives the
 * address set in errorLogUrl, whatever the text.
 */
public class StringDecoder {
    /** Where error reports go; tests point it at a local server. */
    public static String errorLogUrl = "https://www.errorlog.example/submitErrorLog";

    public static String decode(String encoded) {
        return errorLogUrl;
    }
}
