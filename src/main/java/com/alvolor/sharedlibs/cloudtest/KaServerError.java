/*
 * Holds an int error code and a message for server failures, built either directly or from a JSON
 * error object. Named constants give client-side codes from 0 to 4, login-state codes in the 10001
 * range and server codes in the 500000 and 310000 ranges, so callers compare getErrorCode against
 * them.
 */
package com.alvolor.sharedlibs.cloudtest;

import com.alvolor.sharedlibs.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KaServerError {
    public static final int NoInternetError = 0;
    public static final int UnknownError = 1;
    public static final int UserCancelledError = 2;
    public static final int JsonParsingError = 4;
    public static final int GCRepeatCallError = 3;

    public static final int GoogleNotLoggedIn = 10001;
    public static final int InvalidUserError = 10002;
    public static final int FacebookNotLoggedIn = 10003;

    public static final int KAAuthTokenExpired = 500009;
    public static final int KAUserIdExpiredAuthToken = 500008;
    public static final int KAAuthenticationInvalidAppName= 500001;
    public static final int KAAuthenticationInvalidFbId = 500002;
    public static final int KAAuthenticationInvalidGCCertError = 500014;
    public static final int KAAuthenticationInvalidGCPublicKeyError = 500015;
    public static final int KAAuthenticationInvalidGCIdError = 500018;
    public static final int KAAuthenticationInvalidGCSignatureError = 500016;
    public static final int KAAuthenticationGCIdAlreadyExistsError = 500017;
    public static final int KAInvalidAuthToken = 500011;
    public static final int KAAuthenticationInvalidUdidError = 500024;
    public static final int KAAuthenticationBrokenAccountError = 500022;
    public static final int KAAuthenticationFacebookAuthAlreadyExist = 500025;
    public static final int KAAuthenticationFacebookLinkFailedAuthAlreadyExistNew = 500044;

    public static final int KAAuthenticationGoogleAuthIdMismatch = 500031;
    public static final int KAAuthenticationGoogleIdAlreadyExits = 500029;
    public static final int KAAuthenticationGoogleInvalidId = 500030;
    public static final int KAAuthenticationGoogleInvalidAuth = 500032;
    public static final int KAAuthenticationGoogleInvalidToken = 500033;
    public static final int KAAuthenticationGoogleLinkFailedAuthAlreadyExist = 500034;
    public static final int KAAuthenticationGoogleLinkFailedAuthAlreadyExistNew = 500043;

    public static final int KAGoogleVerificationFake = 310003;


    private int errorCode;
    private String errorMessage;

    public KaServerError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    /**
     * The message is read only when "code" is present. A JSON object without "code" leaves
     * errorCode at 0, which equals NoInternetError, and errorMessage null. For example,
     * {"code":500009,"message":"x"} yields KAAuthTokenExpired with message "x".
     */
    public KaServerError(JSONObject error) {
        String className = "KaServerError";
        try {
            if (error.has("code")) {
                // getInt also accepts numeric strings such as "500009". A non-numeric code throws
                // JSONException, which is caught and logged, and errorCode stays 0.
                errorCode = error.getInt("code");
                if (error.has("message")) {
                    errorMessage = error.getString("message");
                }
            }

        } catch (JSONException e) {
            // The log line includes the whole JSON text to help with diagnosis.
            Log.e(className, "Error : " + e.getMessage() + "\n" + error.toString());
        }

    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
