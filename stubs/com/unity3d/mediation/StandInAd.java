// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): load and show shared by its interstitial and rewarded ads.
package com.unity3d.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

/**
 * A load always fills, on the main thread, with the stand-in network "ironSource"; its revenue
 * meets the bid floor (CPM) when one is set, else 1 USD CPM. A show displays the ad, reports the
 * impression and closes it as the person watching would.
 */
public abstract class StandInAd {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final String adFormat;
    private final double bidFloor;
    private LevelPlayImpressionDataListener impressionDataListener;
    private LevelPlayAdInfo loaded;

    protected StandInAd(String adUnitId, String adFormat, double bidFloor) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.bidFloor = bidFloor;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionDataListener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            double cpm = bidFloor > 0 ? bidFloor : 1.0;
            loaded = new LevelPlayAdInfo(adUnitId, adFormat, cpm / 1000.0, "ironSource");
            onLoaded(loaded);
        });
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void showAd(Activity activity) {
        LevelPlayAdInfo info = loaded;
        loaded = null;
        handler.post(() -> {
            if (info == null || activity == null || activity.isFinishing()) {
                onDisplayFailed(new LevelPlayAdError(adUnitId, 509, "No ads to show"), info);
                return;
            }
            onDisplayed(info);
            if (impressionDataListener != null) {
                impressionDataListener.onImpressionSuccess(new LevelPlayImpressionData(info));
            }
            onWatched(info);
        });
    }

    protected abstract void onLoaded(LevelPlayAdInfo info);

    protected abstract void onDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info);

    protected abstract void onDisplayed(LevelPlayAdInfo info);

    /** The ad played to its end and was closed. */
    protected abstract void onWatched(LevelPlayAdInfo info);
}
