// Stand-in for the ironSource SDK inside LevelPlay (com.ironsource.mediationsdk): the test suite screen, which here only logs.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.util.Log;

public class IronSource {
    public static void launchTestSuite(Context context) {
        Log.d("IronSource", "test suite launched");
    }
}
