// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): an interstitial ad object.
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.StandInAd;

public class LevelPlayInterstitialAd extends StandInAd {
    private LevelPlayInterstitialAdListener listener;

    public LevelPlayInterstitialAd(String adUnitId) {
        this(adUnitId, new Config.Builder().build());
    }

    public LevelPlayInterstitialAd(String adUnitId, Config config) {
        super(adUnitId, "interstitial", config.bidFloor);
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Only these four callbacks reach the listener in this stub; onAdLoadFailed and onAdClicked
     * never come, unlike the SDK, which sends them on a failed load or a click.
     */
    @Override
    protected void onLoaded(LevelPlayAdInfo info) {
        if (listener != null) listener.onAdLoaded(info);
    }

    @Override
    protected void onDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {
        if (listener != null) listener.onAdDisplayFailed(error, info);
    }

    @Override
    protected void onDisplayed(LevelPlayAdInfo info) {
        if (listener != null) listener.onAdDisplayed(info);
    }

    @Override
    protected void onWatched(LevelPlayAdInfo info) {
        if (listener != null) listener.onAdClosed(info);
    }

    public static class Config {
        final double bidFloor;

        Config(double bidFloor) {
            this.bidFloor = bidFloor;
        }

        public static class Builder {
            private double bidFloor = -1;

            public Builder setBidFloor(double bidFloor) {
                this.bidFloor = bidFloor;
                return this;
            }

            public Config build() {
                return new Config(bidFloor);
            }
        }
    }
}
