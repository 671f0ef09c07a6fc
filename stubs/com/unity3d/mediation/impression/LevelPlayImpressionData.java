// Stand-in for the Unity LevelPlay SDK (com.unity3d.ads-mediation:mediation-sdk): one impression's data as the SDK reports it.
package com.unity3d.mediation.impression;

import com.unity3d.mediation.LevelPlayAdInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelPlayImpressionData {
    private final JSONObject allData = new JSONObject();

    public LevelPlayImpressionData(LevelPlayAdInfo adInfo) {
        try {
            allData.put("mediationAdUnitId", adInfo.getAdUnitId());
            allData.put("adFormat", adInfo.getAdFormat());
            allData.put("adNetwork", adInfo.getAdNetwork());
            allData.put("revenue", adInfo.getRevenue());
            // Fixed in this stub; the SDK reports each impression's own precision.
            allData.put("precision", "BID");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getAllData() {
        return allData;
    }
}
