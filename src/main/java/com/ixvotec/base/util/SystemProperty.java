/*
 * Reads Android system properties by reflection to switch an ad test mode, and derives a device
 * tag from the Android ID. get and isOpenAdTest go through getOrThrow, which calls
 * android.os.SystemProperties.get via the context's class loader; getTestDevice hashes the Android
 * ID with md5Hex.
 */
package com.ixvotec.base.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.NoSuchPropertyException;

import com.ixvotec.util.Commons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class SystemProperty {

    private static String md5Hex(String srcStr) {
        if (TextUtils.isEmpty(srcStr)) return null;
        try {
            byte[] bytes = MessageDigest
                    .getInstance("MD5")
                    .digest(srcStr.getBytes("UTF-8"));
            StringBuilder ret = new StringBuilder();
            for (byte b : bytes) {
                // OR-ing 0x100 forces three hex digits so substring(1, 3) keeps two zero-padded
                // ones, e.g. 0x0a gives "10a" then "0a".
                ret.append(Integer.toHexString(b & 0xff | 0x100).substring(
                        1, 3));
            }
            return ret.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String get(Context context, String propName) {
        try {
            return getOrThrow(context, propName);
        } catch (NoSuchPropertyException e) {
            return null;
        }
    }

    public static String getOrThrow(Context context, String propName)
            throws NoSuchPropertyException {
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method get = SystemProperties.getMethod("get", String.class);
            // The class object is passed as receiver because get is static; the property name is
            // the only argument.
            return (String) get.invoke(SystemProperties, propName);
        } catch (ClassNotFoundException e) {
            throw new NoSuchPropertyException(e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new NoSuchPropertyException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new NoSuchPropertyException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new NoSuchPropertyException(e.getMessage());
        }
    }

    public static String getTestDevice(Activity activity) {
        String device = Commons.getAndroidID(activity);
        device = md5Hex(device);
        if (!TextUtils.isEmpty(device)) {
            device = device.toUpperCase();
        } else {
            device = "";
        }
        return device;
    }

    public static boolean isOpenAdTest(Context context) {
        if (context == null)
            return false;
        String testPackageName = SystemProperty.get(context, "debug.ixvotec.ad.test");
        boolean isTestMode = false;
        Log.d("getprop", "\ndebug.ixvotec.ad.test:  " + testPackageName
                + "\ncur package name:" + context.getPackageName());
        // Test mode requires the property to equal this package name ignoring case; a missing
        // property (null) compares false.
        if (context.getPackageName().equalsIgnoreCase(testPackageName)) {
            Log.d("getprop", "广告测试开关被打开了");
            isTestMode = true;
        }
        return isTestMode;
    }

    public static boolean isOpenAdTest(Activity activity) {
        // Uses the application context, so the package name checked is the application's.
        return isOpenAdTest(activity.getApplicationContext());
    }
}
