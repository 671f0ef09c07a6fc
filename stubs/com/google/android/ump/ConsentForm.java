// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): a loaded consent form.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
