// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): revenue callback.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
