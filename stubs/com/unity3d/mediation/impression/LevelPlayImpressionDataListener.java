// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): impression-level revenue callback.
package com.unity3d.mediation.impression;

public interface LevelPlayImpressionDataListener {
    void onImpressionSuccess(LevelPlayImpressionData impressionData);
}
