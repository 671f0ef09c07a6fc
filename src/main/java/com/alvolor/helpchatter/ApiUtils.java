package com.alvolor.helpchatter;

/**
 * The request signer under the name ServerApiHelper and Utilities call it by.
 */
public class ApiUtils extends RequestSigner {
}
