package com.alvolor.shared.ads;

/**
 * Enum representing the type of ad.
 */
public enum AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED;

    /**
     * Maps by declaration order. Out-of-range values give INTERSTITIAL.
     */
    public static AdType fromInt(int value) {
        for (AdType type : values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        return INTERSTITIAL; // default
    }
}
