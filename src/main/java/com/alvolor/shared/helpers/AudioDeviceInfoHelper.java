/*
 * Reads the audio service's current output devices and reports them in one of two ways: as a
 * single type string chosen by priority, or as a yes/no match for a given device type. Both
 * methods take the context from NorvanexActivity. Each falls back to "type_unknown" or false when
 * the context, the service or the device list is missing. Both skip null entries and devices that
 * are not sinks.
 */
package com.alvolor.shared.helpers;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import dev.norvanex.lib.NorvanexActivity;

public class AudioDeviceInfoHelper {

    public static String getAudioDeviceType() {
        Context context = NorvanexActivity.getContext();
        if (context == null) {
            return "type_unknown";
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return "type_unknown";
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (null == devices || devices.length == 0) {
            return "type_unknown";
        }

        boolean hasBluetoothA2dp = false;
        boolean hasWiredHeadset = false;
        boolean hasBuiltInSpeaker = false;
        boolean hasBuiltInEarpiece = false;

        for (AudioDeviceInfo deviceInfo : devices) {
            if (deviceInfo == null) {
                continue;
            }

            if (!deviceInfo.isSink()) {
                continue;
            }

            // Bluetooth SCO returns at once, but only while the audio mode is
            // MODE_IN_COMMUNICATION; in any other mode the loop keeps scanning, and SCO alone ends
            // in "type_unknown".
            switch (deviceInfo.getType()) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        return "type_bluetooth_sco";
                    }
                    break;

                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    hasBluetoothA2dp = true;
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    hasBuiltInSpeaker = true;
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    hasBuiltInEarpiece = true;
                    break;

                // A USB headset is treated the same as the wired types below.
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    hasWiredHeadset = true;
                    break;

                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    hasWiredHeadset = true;
                    break;

                default:
                    break;
            }
        }

        // The order of these checks sets the priority: A2DP first, then wired or USB headset, then
        // built-in speaker, then earpiece. For example, a list with a speaker and wired headphones
        // skips the A2DP check and returns "type_wired_headphones".
        if (hasBluetoothA2dp) {
            return "type_bluetooth_a2dp";
        }

        if (hasWiredHeadset) {
            return "type_wired_headphones";
        }

        if (hasBuiltInSpeaker) {
            return "type_builtin_speaker";
        }

        if (hasBuiltInEarpiece) {
            return "type_builtin_earpiece";
        }

        return "type_unknown";
    }

    /**
     * Returns true at the first sink whose getType() equals deviceType, which is compared with the
     * AudioDeviceInfo type constants.
     */
    public static boolean hasOutputDeviceType(int deviceType) {
        Context context = NorvanexActivity.getContext();
        if (context == null) {
            return false;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // An empty array runs no loop passes and ends in false.
        if (null == devices) {
            return false;
        }

        for (AudioDeviceInfo deviceInfo : devices) {
            if (deviceInfo == null) {
                continue;
            }

            if (!deviceInfo.isSink()) {
                continue;
            }

            if (deviceInfo.getType() == deviceType) {
                return true;
            }
        }

        return false;
    }
}
