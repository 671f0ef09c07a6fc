// Stand-in for the Mintegral SDK (com.mbridge.msdk): GDPR consent and do-not-track flags, kept for the SDK and tests to read.
package com.mbridge.msdk.out;

import android.content.Context;

import com.mbridge.msdk.foundation.controller.SdkController;

public class MBridgeSDK {
    private int consentStatus = -1;
    private boolean doNotTrack;

    public void setConsentStatus(Context context, int status) {
        SdkController.getInstance().setContext(context);
        consentStatus = status;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public void setDoNotTrackStatus(boolean status) {
        doNotTrack = status;
    }

    public boolean getDoNotTrackStatus() {
        return doNotTrack;
    }
}
