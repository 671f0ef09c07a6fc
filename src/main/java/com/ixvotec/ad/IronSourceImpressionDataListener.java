/*
 * Forwards each ad impression reported by the mediation SDK to two analytics sinks. It first
 * builds a Firebase ad_impression event whose value is the impression revenue tagged as USD, then
 * passes the same impression object to Tenjin for lifetime-value tracking. A null impression is
 * ignored by both sinks.
 */
package com.ixvotec.ad;

import android.os.Bundle;

import com.ixvotec.tile2.ui.AppActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tenjin.android.TenjinSDK;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IronSourceImpressionDataListener implements LevelPlayImpressionDataListener {
    // This method notifies you of an impression event.
    @Override
    public void onImpressionSuccess(LevelPlayImpressionData impressionData) {
        // The Firebase instance is fetched before the null check, so it is obtained on every
        // callback, even when nothing ends up being logged.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppActivity.getActivityRef());
        if (impressionData != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "ironSource");
            params.putString(FirebaseAnalytics.Param.AD_SOURCE, impressionData.getAdNetwork());
            params.putString(FirebaseAnalytics.Param.AD_FORMAT, impressionData.getAdFormat());
            params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, impressionData.getInstanceName());
            params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
            // Revenue is stored as a double under VALUE, and its currency is fixed to USD on the
            // line before.
            params.putDouble(FirebaseAnalytics.Param.VALUE, impressionData.getRevenue());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION,params);

            // LTV
            TenjinSDK instance = TenjinSDK.getInstance(Cocos2dxActivity.getContext(),"YOUR_TENJIN_API_KEY");

            // Tenjin is handed the impression object itself, not the Bundle built above.
            instance.eventAdImpressionIronSource(impressionData);
        }
    }
}
