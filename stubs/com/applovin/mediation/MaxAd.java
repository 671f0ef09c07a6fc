// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    /** USD for one impression. */
    double getRevenue();
}
