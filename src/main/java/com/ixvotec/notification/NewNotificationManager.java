/*
 * A lazily created singleton that checks and requests the notification permission and routes
 * notification commands to LocalNotificationPlugin and LocalNotificationReceiver. The system
 * permission dialog is requested at most once through this class, tracked by the
 * "first_time_notification_permission" preference. Later calls, and calls on API levels below 33,
 * open the app's settings page instead. The permission paths that reach the activity throw
 * NullPointerException, via Objects.requireNonNull, when AppActivity has no activity reference.
 */
package com.ixvotec.notification;

import static androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixvotec.tile2.GameApp;
import dev.norvanex.app.AppActivity;
import com.ixvotec.util.SharePreferenceHelper;
import com.alvolor.sharedlibs.android.lib.appinfo.AppInfo;

import java.util.Objects;

public class NewNotificationManager {
    /**
     * Created on the first getInstance call. Because that method is synchronized, two threads
     * calling it at the same time still get a single instance.
     */
    private static NewNotificationManager instance = null;

    private NewNotificationManager() {}

    public synchronized static NewNotificationManager getInstance() {
        if (instance == null) {
            instance = new NewNotificationManager();
        }
        return instance;
    }

    /**
     * Returns true only on API 33 and up, when the permission is not yet granted, no rationale is
     * due, and the preference flag is still true (it defaults to true when unset). Below API 33
     * the && short-circuits, so the activity reference is never read.
     */
    public boolean CanShowNotificationPermissionPopup() {
        NotificationManager notificationManager = (NotificationManager) GameApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return  VERSION.SDK_INT >= VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(GameApp.mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Objects.requireNonNull(AppActivity.getActivityRef()), Manifest.permission.POST_NOTIFICATIONS) &&
                SharePreferenceHelper.getBoolean("first_time_notification_permission", true);
    }

    public boolean checkNotificationPermission() {
        NotificationManager notificationManager = (NotificationManager) GameApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 23 this returns true without checking; from API 23 the result depends only on
        // the POST_NOTIFICATIONS check.
        return  VERSION.SDK_INT < VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(GameApp.mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void showNotificationPermissionPopup() {
        NotificationManager notificationManager = (NotificationManager) GameApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(GameApp.mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Objects.requireNonNull(AppActivity.getActivityRef()), Manifest.permission.POST_NOTIFICATIONS) &&
                SharePreferenceHelper.getBoolean("first_time_notification_permission", true)) {
            // The flag is cleared before the request, so this branch runs at most once even if no
            // permission result is ever delivered.
            SharePreferenceHelper.setBoolean("first_time_notification_permission", false);
            // The user's answer arrives at the activity's onRequestPermissionsResult with request
            // code REQUEST_POST_NOTIFICATIONS.
            ActivityCompat.requestPermissions(Objects.requireNonNull(AppActivity.getActivityRef()), new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
        } else {
            // Otherwise this opens the app details settings page for this package, where the user
            // can switch notifications on by hand.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", AppInfo.getPackageName(), null);
            intent.setData(uri);
            Objects.requireNonNull(AppActivity.getActivityRef()).startActivity(intent);
        }
    }

    /** False when the user turned this app's notifications off. */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * ReportService's notification commands (its extra "command_start_report"). A notification
     * travels in the extras LocalNotificationReceiver reads ("title", "content", "requestCode"),
     * a schedule with its wall-clock "time" in ms. Show posts it now, schedule (one or all, one
     * intent each) sets its alarm, clear cancels them all.
     */
    public void handleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        // The int is turned back into a String because addNotificationAtTime parses it again. A
        // missing extra gives "100".
        String requestCode = String.valueOf(intent.getIntExtra("requestCode", 100));
        // String.valueOf turns a missing command extra into "null", which falls to default, so an
        // intent without a command is treated as a schedule.
        switch (String.valueOf(intent.getStringExtra("command_start_report"))) {
            case "command_show_notification":
                // A new receiver instance is called directly, so the notification is posted
                // immediately from the same extras.
                new LocalNotificationReceiver().onReceive(GameApp.mContext, intent);
                break;
            case "command_clear_notification":
                LocalNotificationPlugin.cancelAll();
                break;
            default:
                // A missing "time" extra gives 0, the epoch start. That lies in the past, so the
                // alarm fires as soon as it is set.
                LocalNotificationPlugin.addNotificationAtTime(title, content, requestCode, intent.getLongExtra("time", 0));
        }
    }

    /**
     * The request code passed to requestPermissions and returned in the permission result.
     */
    public static final int REQUEST_POST_NOTIFICATIONS = 40010;
}
