// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): the older native-ad types the mediation mapper uses.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract double getScale();

        public abstract Uri getUri();
    }
}
