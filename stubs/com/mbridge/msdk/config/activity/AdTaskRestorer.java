// Stand-in for the Mintegral SDK (com.mbridge.msdk): restores an ad's task when the app comes back; no ad task is kept here, so a cancel only logs.
package com.mbridge.msdk.config.activity;

import com.mbridge.msdk.foundation.tools.LogUtil;

public class AdTaskRestorer {
    public static void cancelRestore() {
        LogUtil.debug("AdTaskRestorer", "restore cancelled");
    }
}
