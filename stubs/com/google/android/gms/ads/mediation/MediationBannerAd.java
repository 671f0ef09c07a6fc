// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: a loaded banner the SDK places.
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
