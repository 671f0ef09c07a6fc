// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk): load and show shared by its interstitial and rewarded ads.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A load fills on the main thread from the stand-in network "AppLovin" at 1 USD CPM; a show
 * displays the ad, pays, rewards (rewarded ads) and hides it as the person watching would.
 */
public abstract class StandInMaxAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loaded;

    StandInMaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void loadAd() {
        // Every load fills and onAdLoadFailed is never called, with no network request, unlike the
        // MAX SDK, whose loads can fail.
        handler.post(() -> {
            loaded = new MaxAd() {
                public MaxAdFormat getFormat() { return format; }
                public String getAdUnitId() { return adUnitId; }
                public String getNetworkName() { return "AppLovin"; }
                public double getRevenue() { return 0.001; }
            };
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    public void showAd() {
        MaxAd ad = loaded;
        loaded = null;
        // Display, revenue, reward and hide all run in one posted task and nothing appears on
        // screen, while the MAX SDK presents a full-screen ad and hides it only when the user
        // closes it.
        handler.post(() -> {
            if (listener == null) return;
            if (ad == null) {
                listener.onAdDisplayFailed(null, new MaxError(-23, "Ad is not ready", null));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                    public String getLabel() { return "coins"; }
                    public int getAmount() { return 1; }
                });
            }
            listener.onAdHidden(ad);
        });
    }
}
