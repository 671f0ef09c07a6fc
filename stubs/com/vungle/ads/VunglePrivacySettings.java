// Stand-in for the Liftoff Vungle SDK (com.vungle:vungle-ads): the CCPA opt-in flag, kept for the SDK and tests to read.
package com.vungle.ads;

public class VunglePrivacySettings {
    private static Boolean ccpaStatus;

    public static void setCCPAStatus(boolean optIn) {
        ccpaStatus = optIn;
    }

    public static Boolean getCCPAStatus() {
        return ccpaStatus;
    }
}
