// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): a loaded native ad, its assets naming the ad unit.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String adUnitId;
    /**
     * Every ad shares one fixed yellow icon with scale 1 and no URI, also returned as the only
     * image; real ads carry served images.
     */
    private final Image icon = new Image() {
        @Override
        public Drawable getDrawable() { return new ColorDrawable(Color.YELLOW); }

        @Override
        public double getScale() { return 1; }

        @Override
        public Uri getUri() { return null; }
    };

    public NativeAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getHeadline() { return "Test ad " + adUnitId; }

    public String getBody() { return "Native test ad from " + adUnitId; }

    public String getCallToAction() { return "Open"; }

    public Double getStarRating() { return null; }

    public String getStore() { return null; }

    public String getAdvertiser() { return "Test advertiser"; }

    public String getPrice() { return null; }

    public Image getIcon() { return icon; }

    public List<Image> getImages() { return Collections.singletonList(icon); }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract double getScale();

        public abstract Uri getUri();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
