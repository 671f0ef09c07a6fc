/*
 * Returns the device's ANDROID_ID and caches it in UserDefaults under USER_UDID after the first
 * read. init must supply a Context, and UserDefaults must be initialized, before getAndroidId runs
 * with nothing cached.
 */
package com.alvolor.sharedlibs.core;

import android.content.Context;
import android.provider.Settings;

import com.alvolor.sharedlibs.utils.Log;

public final class Udid {

    private Context context;
    private static Udid instance;

    protected Udid() {
        this.context = null;
    }

    public static String getAndroidId() {
        String androidId = UserDefaults.getString(UserDefaults.USER_UDID, "");
        // An empty cached value means the ID is not stored yet. Without a context the method logs
        // and returns "".
        if (androidId.isEmpty()) {
            if (instance.context != null) {
                androidId = Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                UserDefaults.putString(UserDefaults.USER_UDID, androidId);
                UserDefaults.synchronize();
            } else {
                Log.e("Udid", "error failed to get id context is missing");
            }
        }
        return androidId;
    }

    public static void init(Context context) {
        // Repeated init calls keep the same instance and only replace its context.
        if (instance == null) {
            instance = new Udid();
        }
        instance.context = context;
    }
}
