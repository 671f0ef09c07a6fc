package com.alvolor.helpchatter;

/**
 * The HTTP helper under the name ErrorReporter uses.
 */
public class HttpClient extends HttpRequests {
}
