/*
 * The single method only writes a debug log line; it loads no image.
 */
package com.ixvotec.messagebox;

import android.util.Log;

public class MsgBoxImageUtils {
    public static void loadMsgImage() {
        Log.d("cheng", "loadMsgImage");
    }
}
