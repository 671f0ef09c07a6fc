/*
 * Static helpers built around the GameApp.mContext application context. They cover permission
 * checks and requests, store and rating links, package and version lookups, device and screen
 * information, and small conversions. The store helpers share one pattern: build a VIEW intent,
 * start it through startActivity, which reports failure as false, and fall back to a web URL when
 * the store app cannot handle it. Most lookups return a sentinel on failure instead of throwing:
 * null, -1, "" or false, depending on the method.
 */
package com.ixvotec.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvotec.system.SystemUtil;
import com.ixvotec.tile2.GameApp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;

public class Commons {
    static public boolean checkSelfPermission(String permission) {
        // Before API 23 permissions are granted at install time, so every permission is reported
        // as held, even an empty name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (TextUtils.isEmpty(permission))
            return false;

        if (ContextCompat.checkSelfPermission(GameApp.mContext, permission)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    public static void doRateUs(Context context) {
        if (FlavorUtil.isAmazonFlavor() && (isHasPackage("com.amazon.mShop.android") || isHasPackage("com.amazon.venezia"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri loc = Uri.parse("amzn://apps/android?p=" + GameApp.mContext.getPackageName());
            intent.setData(loc);
            startActivity(context, intent);
        } else if (FlavorUtil.isGpFlavor() && isGPAvailable(GameApp.mContext)) {
            showTile2InPlayStore(context);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri loc = Uri.parse("market://details?id=" + GameApp.mContext.getPackageName());
            intent.setData(loc);
            startActivity(context, intent);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(int dp) {
        final float scale = GameApp.mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns a copy with the first element equal to npindex moved to the front, keeping the
     * others in order. For example, [3, 5, 7] with 5 becomes [5, 3, 7]. Arrays of length 0 or 1
     * are returned as the same instance, and a value that is not found leaves the order unchanged.
     */
    public static Integer[] findDes2One(Integer[] newArary, int npindex) {
        if (newArary.length == 0 || newArary.length == 1) return newArary;

        ArrayList<Integer> tempArray = new ArrayList<Integer>();

        for (int tempint : newArary) {
            tempArray.add(tempint);
        }

        for (int i = 0; i < tempArray.size(); ++i) {
            if (tempArray.get(i) == npindex) {
                tempArray.remove(i);
                tempArray.add(0, npindex);
                break;
            }
        }

        newArary = new Integer[tempArray.size()];
        return tempArray.toArray(newArary);

    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAppSDK() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Splits devices into two stable halves: the CRC32 of the Android ID is taken modulo 100, and
     * values below 50 return true. For example, a checksum of 1234 gives 34, so the result is
     * true. An empty or null ID leaves a at 0, so those devices always land in the true half.
     */
    public static boolean getIs50Proba() {
        String imei = SystemUtil.getAndroidID(GameApp.mContext);
        long a = 0;
        CRC32 crc32 = new CRC32();
        if (!TextUtils.isEmpty(imei)) {
            try {
                crc32.update(imei.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            a = crc32.getValue() % 100;
        }
        return a < 50;
    }

    /**
     * Returns null for null arguments or any lookup failure, including a package that is not
     * installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try{
            if (null == context || null == packageName)
                return null;
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
        } catch (Exception e){
            return null;
        }
    }

    public static int[] getScreenSize() {
        int[] size = new int[2];
        DisplayMetrics displayMetrics = GameApp.mContext.getResources().getDisplayMetrics();
        size[0] = displayMetrics.widthPixels;//宽度
        size[1] = displayMetrics.heightPixels;//高度
        return size;
    }

    /**
     * Left-pads the Android ID with '0' up to 32 characters. A 16-character ID gets 16 zeros in
     * front, and an empty ID yields 32 zeros. An ID already 32 characters or longer makes c zero
     * or negative, so the ID is returned without padding.
     */
    public static String getUUID(Context context) {
        if (context == null)
            return null;
        String deviceID = getAndroidID(context);

        int len = 32;

        int l = 0;

        if (!TextUtils.isEmpty(deviceID))
            l = deviceID.length();

        int c = len - l;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c; i++) {
            sb.append('0');
        }

        if (!TextUtils.isEmpty(deviceID))
            sb.append(deviceID);

        return sb.toString();
    }

    /**
     * Returns -1 for a null context, a null or empty package name, or a package that cannot be
     * found.
     */
    public static int getVersionCode(Context context, String pkgName) {
        if ((context == null) || (pkgName == null) || (pkgName.length() <= 0)) {
            return -1;
        }

        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(pkgName, 0);

            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * String variant for this app's own package; it returns "" rather than -1 when the version
     * cannot be read.
     */
    public static String getVersionCode(Context context) {
        if (context == null)
            return "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if(packageInfo != null) {
                return Integer.toString(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    public static String getVersionName(Context context) {
        if (context == null)
            return null;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Play counts as available only when the Play Store package is installed and the Google
     * services framework package is installed as a system app. FLAG_SYSTEM is the lowest bit, so
     * the masked value equals 1 exactly when that flag is set.
     */
    public static boolean isGPAvailable(Context context) {
        if (!isHasPackage("com.android.vending"))
            return false;
        PackageInfo systemPackageInfo = getPackageInfo(context, "com.google.android.gsf");
        if (null != systemPackageInfo && 1 == (systemPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
            return true;
        }

        return false;
    }

    /**
     * A package counts as installed whenever getPackageInfo does not throw; a missing package
     * raises NameNotFoundException, which sets the result to false.
     */
    public static boolean isHasPackage(String pkg) {
        if (TextUtils.isEmpty(pkg))
            return false;
        boolean result = true;
        try {
            GameApp.mContext.getPackageManager().getPackageInfo(pkg, PackageManager.GET_GIDS);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The result has w1's size and config. w2 is drawn over w1 at the origin, so any part of w2
     * beyond w1's bounds is clipped.
     */
    public static Bitmap mergeBitmap(Bitmap w1, Bitmap w2) {

        Bitmap btm = Bitmap.createBitmap(w1.getWidth(), w1.getHeight(), w1.getConfig());
        Canvas canvas = new Canvas(btm);
        canvas.drawBitmap(w1, new Matrix(), null);
        canvas.drawBitmap(w2, 0, 0, null);
        return btm;
    }

    /**
     * Only asks when the permission is not already granted. The outcome arrives in the activity's
     * permission callback tagged with requestcode.
     */
    public static void requestPermissions(Activity activity, String permission, int requestcode) {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestcode);
        }

    }

    public static boolean runCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Changes the locale on the Resources configuration of the given context in place, so later
     * resource lookups through it use the new language and country.
     */
    public static void setLanguage(Context context, String language, String country) {
        Resources resources = context.getResources();

        if (resources == null) {
            return;
        }

        Configuration configuration = resources.getConfiguration();

        if (configuration == null) {
            return;
        }

        configuration.locale = new Locale(language, country);
        resources.updateConfiguration(configuration, resources
                .getDisplayMetrics());
    }

    /**
     * First targets the Play Store app's main activity directly. If that cannot be started, the
     * same URL is opened with a plain VIEW intent so that any other handler can take it.
     */
    public static void showCMInPlayStore(Context context, String strURL) {
        if (TextUtils.isEmpty(strURL)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.android.vending",
                "com.google.android.finsky.activities.MainActivity");
        intent.setData(Uri.parse(strURL));

        if (!Commons.startActivity(context, intent)) {
            final Intent httpURL = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
            httpURL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Commons.startActivity(context, httpURL);
        }
    }

    public static void showTile2InPlayStore(Context context) {
        String packageName = GameApp.mContext.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.android.vending",
                "com.google.android.finsky.activities.MainActivity");
        intent.setData(Uri.parse("market://details?id=" + packageName));

        // When the Play Store activity cannot be launched, this falls back to the web page for the
        // same package id.
        if (!Commons.startActivity(context, intent)) {
            final Intent httpURL = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName));
            httpURL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Commons.startActivity(context, httpURL);
        }
    }

    /**
     * A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity. Any
     * exception, such as no matching activity, is swallowed and reported as false.
     */
    public static boolean startActivity(Context context, Intent intent) {
        boolean isTrue = true;

        try {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            isTrue = false;
        }
        return isTrue;
    }

    /**
     * Returns true only if startActivityForResult returned normally. The three caught exception
     * types are logged under the "camera" tag, while any other exception propagates to the caller.
     */
    public static boolean startActivityForResult(Activity act, Intent intent, int requestCode) {
        boolean isTrue = false;
        try {
            CMLog.debug("camera", "startActivityForResult  request code is "+requestCode);
        		act.startActivityForResult(intent, requestCode);
        		isTrue = true;
        } catch (ActivityNotFoundException e) {
            CMLog.debug("camera", "startActivityForResult  ActivityNotFoundException request code is "+requestCode);
        } catch( SecurityException e) {
            CMLog.debug("camera", "startActivityForResult  SecurityException request code is "+requestCode);
            CMLog.debug("camera", e.getMessage());
        } catch (NullPointerException e) {
            CMLog.debug("camera", "startActivityForResult  NullPointerException request code is "+requestCode);
            CMLog.debug("camera", e.getMessage());
        }
        return isTrue;
    }
}
