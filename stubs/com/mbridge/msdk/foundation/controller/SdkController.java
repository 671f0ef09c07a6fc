// Stand-in for the Mintegral SDK (com.mbridge.msdk): its controller, holding the application context the SDK was handed.
package com.mbridge.msdk.foundation.controller;

import android.content.Context;

public class SdkController {
    private static final SdkController instance = new SdkController();
    private Context context;

    public static SdkController getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
