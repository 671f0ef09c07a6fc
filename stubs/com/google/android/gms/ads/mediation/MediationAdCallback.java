// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: events the adapter reports on a loaded ad.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdImpression();

    void reportAdClicked();
}
