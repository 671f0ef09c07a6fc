// Stand-in for Play Games Services v2 (not served): the SDK start, which only notes the app.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
