// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): loads and shows a consent form, answers on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final Map<Context, ConsentInformation> infos = new WeakHashMap<>();

    private UserMessagingPlatform() {
    }

    /** One ConsentInformation per application. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        ConsentInformation info = infos.get(app);
        if (info == null) {
            info = new ConsentInformation(app);
            infos.put(app, info);
        }
        return info;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
        ConsentInformation info = getConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (info.isConsentFormAvailable()) {
                success.onConsentFormLoadSuccess(new ConsentForm() { });
            } else {
                failure.onConsentFormLoadFailure(new FormError(1, "No available form can be built."));
            }
        });
    }

    /**
     * The form is answered by the person at the screen: whatever IAB TCF strings are stored when it
     * closes are their choice, and the consent status becomes OBTAINED.
     */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
                return;
            }
            info.markAnswered();
            listener.onConsentFormDismissed(null);
        });
    }
}
