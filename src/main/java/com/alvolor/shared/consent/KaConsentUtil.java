/*
 * Native hooks the consent flow calls to start ads and save choices.
 */
package com.alvolor.shared.consent;

public class KaConsentUtil {

    public static native void nativeOnInitAd();
    public static native void nativeSetPianoSaveGDPR(String optString);
}
