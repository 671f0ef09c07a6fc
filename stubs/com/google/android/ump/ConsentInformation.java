// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): consent state of this app, kept in its preferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final Context context;
    private boolean updated;

    ConsentInformation(Context context) {
        this.context = context;
    }

    /**
     * Every user is treated as one a privacy law covers: consent is OBTAINED once a form was
     * answered (a TC string is stored), REQUIRED before.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == null || activity.isFinishing()) {
                failure.onConsentInfoUpdateFailure(new FormError(1, "Activity is not valid."));
                return;
            }
            updated = true;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        // Until an update runs in this process the stub answers UNKNOWN; the SDK answers with the
        // status kept from an earlier session.
        if (!updated) {
            return ConsentStatus.UNKNOWN;
        }
        return prefs().getBoolean("answered", false) || !tcString().isEmpty() ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        // Always REQUIRED once updated in this stub; the SDK decides by the user's region.
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    public boolean isConsentFormAvailable() {
        return updated;
    }

    public boolean canRequestAds() {
        return getConsentStatus() == ConsentStatus.OBTAINED;
    }

    void markAnswered() {
        prefs().edit().putBoolean("answered", true).apply();
    }

    private String tcString() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ump_standin", Context.MODE_PRIVATE);
    }
}
