/*
 * Reports which audio output the device is using as a fixed label string, and whether a wired
 * headset is connected, using the audio service from GameApp.mContext. On API 23 and above,
 * getAudioDeviceType walks the list of output devices and returns the label for the first sink
 * whose type isDeviceTypeActive judges to be in use. Older versions have no device list, so it
 * checks the routing flags in a fixed priority order instead. Any case it cannot place yields
 * "type_unknown".
 */
package com.ixvotec.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.ixvotec.tile2.GameApp;

public class AudioDeviceInfoHelper {

    public static String getAudioDeviceType() {
        AudioManager audioManager = (AudioManager) GameApp.mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return "type_unknown";
        }
        // getDevices and AudioDeviceInfo exist only from API 23, so earlier versions take the
        // flag-based branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Devices are checked in the order the system lists them, so if two sinks both pass
            // the activity test, the first one listed decides the result.
            for (AudioDeviceInfo device : devices) {
                if (device.isSink() && isDeviceTypeActive(audioManager, device.getType())){
                    switch (device.getType()) {
                        case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                            return "type_builtin_earpiece";
                        case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                            return "type_builtin_speaker";
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                            return "type_wired_headphones";
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                            return "type_bluetooth_sco";
                        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                            return "type_bluetooth_a2dp";
                        default:
                            return "type_unknown";
                    }
                }
            }
            return "type_unknown";
        } else {
            // The order sets the priority when several flags are on: SCO beats A2DP, which beats
            // wired, which beats speakerphone.
            if (audioManager.isBluetoothScoOn()) {
                return "type_bluetooth_sco";
            } else if (audioManager.isBluetoothA2dpOn()) {
                return "type_bluetooth_a2dp";
            } else if (audioManager.isWiredHeadsetOn()) {
                return "type_wired_headphones";
            } else if (audioManager.isSpeakerphoneOn()) {
                return "type_builtin_speaker";
            }
            return "type_unknown";
        }
    }

    public static boolean isWiredHeadsetOn() {
        AudioManager audioManager = (AudioManager) GameApp.mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            return audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * Maps a device type to the routing flag that shows it is in use. The earpiece counts only
     * during MODE_IN_COMMUNICATION. The speaker counts whenever no Bluetooth or wired route is on.
     * Any other type is never treated as active.
     */
    private static boolean isDeviceTypeActive(AudioManager audioManager, int source) {
        switch (source) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return !audioManager.isBluetoothScoOn()
                        && !audioManager.isBluetoothA2dpOn()
                        &&  !audioManager.isWiredHeadsetOn();
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return audioManager.isWiredHeadsetOn();
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return audioManager.isBluetoothScoOn();
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return audioManager.isBluetoothA2dpOn();
            default:
                return false;
        }
    }
}
