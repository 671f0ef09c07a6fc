// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: events of a banner ad.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {}
