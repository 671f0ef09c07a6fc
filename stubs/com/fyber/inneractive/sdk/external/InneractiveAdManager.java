// Stand-in for the DT Exchange (Fyber) SDK (com.fyber:marketplace-sdk): the IAB US privacy string, kept for the SDK and tests to read.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }

    public static String getUSPrivacyString() {
        return usPrivacyString;
    }
}
