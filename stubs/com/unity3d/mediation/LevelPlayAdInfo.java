// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): what is known of a loaded ad.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final String adUnitId;
    private final String adFormat;
    private final Double revenue;
    private final String adNetwork;

    public LevelPlayAdInfo(String adUnitId, String adFormat, Double revenue, String adNetwork) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.revenue = revenue;
        this.adNetwork = adNetwork;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdFormat() {
        return adFormat;
    }

    /** USD for one impression. */
    public Double getRevenue() {
        return revenue;
    }

    public String getAdNetwork() {
        return adNetwork;
    }
}
