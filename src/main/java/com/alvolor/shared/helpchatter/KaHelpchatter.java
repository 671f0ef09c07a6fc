/*
 * Opens the Helpchatter screen when a launch intent carries an "hc" extra, and holds the request
 * until init has run if it arrives earlier. init sets up the library, turns off its FAQ, and
 * stores the activity in a weak reference. openHelpchatter reads that reference back and does
 * nothing if the activity is gone or finishing. It posts the open call to the UI thread.
 */
package com.alvolor.shared.helpchatter;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.helpchatter.Helpchatter;

import java.lang.ref.WeakReference;

public class KaHelpchatter {
    private static WeakReference activityRef = new WeakReference(null);
    private static boolean initialized = false;
    private static boolean pendingLaunch = false;

    public static void handleLaunchIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("hc")) {
            return;
        }

        if (initialized) {
            openHelpchatter();
        } else {
            // This flag is remembered so that init opens the screen once setup is done.
            pendingLaunch = true;
        }
    }

    public static void init(Activity activity) {
        Helpchatter.init(activity, activity.getApplicationContext().getPackageName(), "PT2 Android User");
        Helpchatter.enableFAQ(false);
        setActivity(activity);
        initialized = true;

        if (pendingLaunch) {
            pendingLaunch = false;
            openHelpchatter();
        }
    }

    public static void openHelpchatter() {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> Helpchatter.openHelpchatter(activity));
    }

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }
}
