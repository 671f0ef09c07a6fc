/*
 * Reports the device model, the OS release string and a coarse screen-density bucket taken from
 * the display metrics.
 */
package com.alvolor.sharedlibs.android.lib.deviceinfo;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    public enum DeviceInfoDpi {
        LDPI,
        MDPI,
        HDPI,
        XHDPI,
        XXDPI
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static DeviceInfoDpi getDeviceDpi(Context inContext) {
        android.util.DisplayMetrics metrics = inContext.getResources().getDisplayMetrics();
        // Density is matched by exact float equality against 0.75, 1.0, 1.5, 2.0 and 3.0; any
        // other value, such as 2.625 or 4.0, falls through to LDPI.
        float dpi = metrics.density;
        if (dpi == 0.75f) {
            return DeviceInfoDpi.LDPI;
        }
        if (dpi == 1.0f) {
            return DeviceInfoDpi.MDPI;

        }
        if (dpi == 1.5f) {
            return DeviceInfoDpi.HDPI;
        }
        if (dpi == 2.0f) {
            return DeviceInfoDpi.XHDPI;
        }
        if (dpi == 3.0f) {
            return DeviceInfoDpi.XXDPI;
        }
        return DeviceInfoDpi.LDPI;
    }
}
