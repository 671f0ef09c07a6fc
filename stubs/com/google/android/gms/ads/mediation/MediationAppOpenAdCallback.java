// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: events of a full-screen ad.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAppOpenAdCallback extends MediationAdCallback {
    void onAdFailedToShow(AdError adError);
}
