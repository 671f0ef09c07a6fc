package com.ixvotec.webview.encode;

/**
 * Codes 1801 to 1804 cover parameter, response and signing failures; network failures use the
 * separate value 1900.
 */
public class ErrorCode {

    /**
     * Parameter is empty
     */
    public static final int PARAMETER_EMPTY = 1801;

    /**
     * Parameter is invalid
     */
    public static final int PARAMETER_INVALID = 1802;

    /**
     * Return data is invalid
     */
    public static final int RESPONSE_DATA_INVALID = 1803;

    /**
     * Make signature error.
     */
    public static final int MAKE_SIGNATURE_ERROR = 1804;

    /**
     * Network error
     */
    public static final int NETWORK_ERROR = 1900;

}
