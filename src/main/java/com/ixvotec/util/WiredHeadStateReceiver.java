/*
 * Tracks whether a wired headset is plugged in, keeping the answer in a static flag that any
 * caller can read and forwarding each change to native code.
 */
package com.ixvotec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.ixvotec.tile2.GameApp;

public class WiredHeadStateReceiver extends BroadcastReceiver {
    public static boolean mCurrentState = false;

    /**
     * The flag is seeded from AudioManager at construction, so building a new instance overwrites
     * whatever an earlier one recorded.
     */
    public WiredHeadStateReceiver() {
        AudioManager localAudioManager = (AudioManager)
                GameApp.mContext.getSystemService(Context.AUDIO_SERVICE);
        if (localAudioManager != null) {
            mCurrentState = localAudioManager.isWiredHeadsetOn();
        }
    }

    public void destory() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only state values 0 and 1 are acted on; a missing extra or any other value leaves both
        // the flag and native code unchanged.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                NativeUtil.notifyWiredHeadStateToNative(false);
                mCurrentState = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                NativeUtil.notifyWiredHeadStateToNative(true);
                mCurrentState = true;
            }
        }
    }
}
