// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads) mediation API: events of a native ad.
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {}
