// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): a rewarded ad object.
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.StandInAd;

public class LevelPlayRewardedAd extends StandInAd {
    /**
     * Load failures, clicks and info changes never reach this listener, unlike the real SDK.
     */
    private LevelPlayRewardedAdListener listener;

    public LevelPlayRewardedAd(String adUnitId) {
        this(adUnitId, new Config.Builder().build());
    }

    public LevelPlayRewardedAd(String adUnitId, Config config) {
        super(adUnitId, "rewarded_video", config.bidFloor);
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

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
        if (listener != null) {
            // Fixed reward here; the real SDK reports the ad unit's configured one.
            listener.onAdRewarded(new LevelPlayReward("Virtual Item", 1), info);
            listener.onAdClosed(info);
        }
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
