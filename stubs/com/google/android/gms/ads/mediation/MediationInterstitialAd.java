// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: a loaded full-screen ad the SDK shows.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
