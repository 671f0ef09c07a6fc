// Stand-in for the Google Mobile Ads SDK (classic, play-services-ads): a banner view. loadAd answers on the main thread: an
// empty ad unit id fails as the SDK's invalid request does; otherwise the view shows a placeholder naming
// the ad unit and reports the load and the impression.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) { super(context); }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener != null ? adListener : new AdListener() {};
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id", "com.google.android.gms.ads"));
                return;
            }
            TextView text = new TextView(getContext());
            text.setText("Test ad " + adUnitId);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.YELLOW);
            float density = getResources().getDisplayMetrics().density;
            AdSize size = adSize != null ? adSize : AdSize.BANNER;
            removeAllViews();
            addView(text, new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
            listener.onAdLoaded();
            listener.onAdImpression();
        });
    }
}
