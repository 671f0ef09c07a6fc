/*
 * Build-flavor switches with fixed answers: only isGpFlavor returns true, so callers such as
 * Commons.doRateUs always take their Google Play path.
 */
package com.ixvotec.util;

public class FlavorUtil {
    public static boolean isAmazonFlavor() {
        return false;
    }

    public static boolean isTapTapFlavor() {
        return false;
    }

    public static boolean isNaranyaFlavor() {
        return false;
    }

    public static boolean isNaranyaAlcatel() {
        return false;
    }

    public static boolean isNaranyaNMarket() {
        return false;
    }

    public static boolean isNaranyaClaro() {
        return false;
    }

    public static boolean isNaranyaTigo() {
        return false;
    }

    public static boolean isGpFlavor() {
        return true;
    }
}
