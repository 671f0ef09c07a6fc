// Stand-in for the Pangle adapter of Google mobile ads mediation (com.google.ads.mediation:pangle): the personalised-ads consent, kept for tests to read.
package com.google.ads.mediation.pangle;

public class PangleMediationAdapter {
    private static int paConsent = -1;

    public static void setPAConsent(int consent) {
        paConsent = consent;
    }

    public static int getPAConsent() {
        return paConsent;
    }
}
