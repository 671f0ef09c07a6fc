package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvolor.helpchatter.shake.ShakeHelper;

/**
 * The services that the shake and permission screens ask for, handed on to Helpchatter,
 * Utilities and ShakeHelper.
 */
public class HelpchatterService {
    private static final HelpchatterService instance = new HelpchatterService();

    public static HelpchatterService getInstance() {
        return instance;
    }

    /** The activity becomes the one a shake captures. */
    public void attachActivity(Activity activity) {
        ShakeHelper.getInstance().setActivity(activity);
    }

    public String getString(int resId) {
        return Utilities.getInstance().getStringResource(resId);
    }

    /** Runs the task on the main thread after delayMs. */
    public void runDelayed(Context context, long delayMs, Runnable task, Object token) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }

    public boolean isUnityMode() {
        return getUnityBridge() != null;
    }

    public Object getUnityBridge() {
        return Utilities.getInstance().getUnityActivity();
    }

    public void sendUnityMessage(String objName, String methodName, String param) {
        Utilities.getInstance().sendUnityMessage(objName, methodName, param);
    }
}
