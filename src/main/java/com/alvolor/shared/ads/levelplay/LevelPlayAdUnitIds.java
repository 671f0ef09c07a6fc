/*
 * Holds the LevelPlay app key and the ad unit ids for interstitial and rewarded placements,
 * grouped as single, three-tier and five-rank post-bid, and maps a post-bid rank number to its id.
 * The class is final and has only static members, so callers read the constants or call the two
 * lookup methods directly.
 */
package com.alvolor.shared.ads.levelplay;

public final class LevelPlayAdUnitIds {

    public static final String APP_KEY = "YOUR_LEVELPLAY_APP_KEY";

    // Interstitial — single and MADU tiers
    public static final String INT_SINGLE   = "YOUR_INT_LOW_AD_UNIT_ID";
    public static final String INT_MADU_HIGH = "YOUR_INT_HIGH_AD_UNIT_ID";
    public static final String INT_MADU_MED  = "YOUR_INT_MED_AD_UNIT_ID";
    /**
     * INT_MADU_LOW holds the same string as INT_SINGLE, so both name one unit, but editing one
     * constant does not update the other.
     */
    public static final String INT_MADU_LOW  = "YOUR_INT_LOW_AD_UNIT_ID";

    // Interstitial — post-bid (PB1~PB5)
    public static final String INT_PB1 = "YOUR_INT_PB1_AD_UNIT_ID";
    public static final String INT_PB2 = "YOUR_INT_PB2_AD_UNIT_ID";
    public static final String INT_PB3 = "YOUR_INT_PB3_AD_UNIT_ID";
    public static final String INT_PB4 = "YOUR_INT_PB4_AD_UNIT_ID";
    public static final String INT_PB5 = "YOUR_INT_PB5_AD_UNIT_ID";

    // Rewarded — single and MADU tiers
    public static final String RV_SINGLE   = "YOUR_RV_LOW_AD_UNIT_ID";
    public static final String RV_MADU_HIGH = "YOUR_RV_HIGH_AD_UNIT_ID";
    public static final String RV_MADU_MED  = "YOUR_RV_MED_AD_UNIT_ID";
    public static final String RV_MADU_LOW  = "YOUR_RV_LOW_AD_UNIT_ID";

    // Rewarded — post-bid (PB1~PB5)
    public static final String RV_PB1 = "YOUR_RV_PB1_AD_UNIT_ID";
    public static final String RV_PB2 = "YOUR_RV_PB2_AD_UNIT_ID";
    public static final String RV_PB3 = "YOUR_RV_PB3_AD_UNIT_ID";
    public static final String RV_PB4 = "YOUR_RV_PB4_AD_UNIT_ID";
    public static final String RV_PB5 = "YOUR_RV_PB5_AD_UNIT_ID";

    /**
     * Ranks are one-based: rank 3 returns INT_PB3, while rank 0, rank 6 or any negative rank falls
     * to the default and yields an empty string.
     */
    public static String interstitialPostBidId(int rank) {
        switch (rank) {
            case 1: return INT_PB1;
            case 2: return INT_PB2;
            case 3: return INT_PB3;
            case 4: return INT_PB4;
            case 5: return INT_PB5;
            default: return "";
        }
    }

    /**
     * Uses the same one-based mapping for the rewarded post-bid ids.
     */
    public static String rewardedPostBidId(int rank) {
        switch (rank) {
            case 1: return RV_PB1;
            case 2: return RV_PB2;
            case 3: return RV_PB3;
            case 4: return RV_PB4;
            case 5: return RV_PB5;
            default: return "";
        }
    }
}
