/*
 * Checks and requests the notification permission and schedules or cancels local notifications
 * through AlarmManager. Each public entry point takes its Context from
 * NorvanexActivity.getContext() and returns quietly when there is none. A SharedPreferences flag
 * records that the permission dialog was shown, which splits a missing grant into not-determined
 * and denied. Scheduling puts the notification data as extras on a broadcast Intent for
 * KaLocalNotificationReceiver and sets a one-shot alarm keyed by the id. The id map lets
 * cancelLocalNotification reuse that PendingIntent.
 */
package com.alvolor.shared.notification;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.shared.utils.KaPendingIntentUtils;

import dev.norvanex.lib.NorvanexActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class KaLocalNotification
{
    public static final String KA_LAUNCH_TYPE_PUSH_NOTIFICATION = "remote_notif";
    public static final String KA_LAUNCH_TYPE_LOCAl_NOTIFICATION = "local_notif";

    /**
     * Latest PendingIntent per notification id, filled by scheduleNotification and cleared by
     * cancelLocalNotification. As a static in-memory map it is empty again after a process
     * restart, so cancellation can also rebuild the PendingIntent from the id.
     */
    public static HashMap<Integer, PendingIntent> mapIdToIntent = new HashMap<Integer, PendingIntent>();


    // Keys used to pass notification data
    public static final String ACTION = "action";
    public static final String INTERVAL_SECONDS = "intervalSeconds";
    public static final String IS_REPEATING = "isRepeating";
    public static final String MESSAGE = "message";
    /**
     * The notification id travels under this key and is also the request code of the alarm's
     * PendingIntent.
     */
    public static final String REQUEST_CODE = "requestCode";
    public static final String TITLE = "title";

    private static native void onRequestPermissionsResultNative(boolean granted);

    /**
     * Used only in the schedule log line; Locale.US keeps the output the same in any device
     * locale.
     */
    private static String formatTimestamp(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    public final static int AUTHORIZATION_NOT_DETERMINED = 0;
    public final static int AUTHORIZATION_DENIED = 1;
    public final static int AUTHORIZATION_AUTHORIZED = 2;

    /**
     * Tags the POST_NOTIFICATIONS request so that onRequestPermissionsResult forwards only this
     * result.
     */
    public final static int REQUEST_CODE_NOTIFICATION_PERMISSION = 101;
    private final static String NOTIFICATION_PERF_NAME = "KaLocalNotification";
    private final static String NOTIFICATION_PERF_KEY_REQUESTED = "permission_requested";

    private static boolean isPermissionRequested(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PERF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(NOTIFICATION_PERF_KEY_REQUESTED, false);
    }

    private static void markPermissionRequested(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATION_PERF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(NOTIFICATION_PERF_KEY_REQUESTED, true).apply();
    }

    /**
     * Results with any other request code are dropped, so other permission flows are not reported
     * to native code as notification grants.
     */
    public static void onRequestPermissionsResult(int requestCode, boolean granted) {
        if (requestCode == REQUEST_CODE_NOTIFICATION_PERMISSION) {
            onRequestPermissionsResultNative(granted);
        }
    }

    /**
     * On Android 13 and later, a granted permission still gives DENIED (1) if notifications are
     * switched off for the app. Without the grant, the stored flag decides: false gives
     * NOT_DETERMINED (0), true gives DENIED (1). A null context or any exception gives AUTHORIZED
     * (2).
     */
    public static int getAuthorizationStatus() {
        try {
            Context context = NorvanexActivity.getContext();
            if (context == null) {
                return AUTHORIZATION_AUTHORIZED;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean runtimePermissionGranted =
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
                if (runtimePermissionGranted) {
                    boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                    return notificationsEnabled ? AUTHORIZATION_AUTHORIZED : AUTHORIZATION_DENIED;
                }

                boolean hasRequestedBefore = isPermissionRequested(context);
                return hasRequestedBefore ? AUTHORIZATION_DENIED : AUTHORIZATION_NOT_DETERMINED;
            }

            // Before Android 13 there is no runtime permission, so only the app-level switch
            // counts and NOT_DETERMINED is never returned.
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
                    ? AUTHORIZATION_AUTHORIZED : AUTHORIZATION_DENIED;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return AUTHORIZATION_AUTHORIZED;
    }

    /**
     * Acts only on Android 13 and later, while the permission is missing and the context is an
     * Activity; otherwise nothing happens and no result reaches native code.
     */
    public static void requestNotificationPermission(){
        try {
            Context context = NorvanexActivity.getContext();
            if (context == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
                if (!granted && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // Set before the dialog opens, so from here on a missing grant reads as
                    // DENIED, even if the user dismisses the dialog.
                    markPermissionRequested(context);
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_CODE_NOTIFICATION_PERMISSION
                    );
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void gotoSystemSettings() {
        try {
            Context context = NorvanexActivity.getContext();
            if (context == null) {
                return;
            }

            Intent intent;
            // Android 8 and later open the app's notification settings directly; older versions
            // fall back to the app details page addressed by a package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            }
            // Required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLocalNotification(int id, String title, String message, long initialIntervalSec,
                                            long secondIterval, boolean repeatNotification, String actionName)
    {
        scheduleNotification(NorvanexActivity.getContext(), id, title, message, initialIntervalSec,
                secondIterval, repeatNotification, actionName);
    }

    static void scheduleNotification(Context context, int id,
                                             String title, String message,
                                             long initialIntervalSec,
                                             long intervalSec,
                                             boolean repeat,
                                             String actionName)
    {
        // With no context nothing is scheduled and mapIdToIntent is left unchanged.
        if (context == null) return;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent alarmIntent = new Intent(context, KaLocalNotificationReceiver.class);
            alarmIntent.putExtra(TITLE, title);
            alarmIntent.putExtra(MESSAGE, message);
            alarmIntent.putExtra(REQUEST_CODE, id);
            alarmIntent.putExtra(ACTION, actionName);
            alarmIntent.putExtra(IS_REPEATING, repeat);
            alarmIntent.putExtra(INTERVAL_SECONDS, intervalSec);

            long nowMs = System.currentTimeMillis();
            // The delay is in seconds: initialIntervalSec 90 gives triggerAtMs = nowMs + 90000. A
            // value of zero or below gives a past time, and the alarm is due at once.
            long triggerAtMs = nowMs + (initialIntervalSec * 1000L);
            // Extras are not part of PendingIntent matching, so the id alone identifies this alarm
            // for cancelLocalNotification.
            PendingIntent pendingAlarm = PendingIntent.getBroadcast(
                    context, id, alarmIntent, KaPendingIntentUtils.getMutability()
            );
            mapIdToIntent.put(id, pendingAlarm);

            // One alarm that may fire while the device is idle; nothing here sets it again, so
            // repeat and the interval reach the receiver only as extras.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingAlarm);

            Log.d(
                    "KaLocalNotification",
                    "schedule id=" + id
                            + " initSec=" + initialIntervalSec
                            + " intervalSec=" + intervalSec
                            + " repeat=" + repeat
                            + " now=" + formatTimestamp(nowMs)
                            + " triggerAt=" + formatTimestamp(triggerAtMs)
            );

        } catch (Exception e1) {

            e1.printStackTrace();
        }
    }

    public static void cancelLocalNotification(int id)
    {
        try {

            Context context = NorvanexActivity.getContext();
            if (context == null) return;

            AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
            {
                // If the map has no entry, an Intent for the same receiver is rebuilt with the
                // same id; it matches the scheduled one because extras do not count.
                PendingIntent pendingAlarm = mapIdToIntent.get(id);
                if (pendingAlarm == null)
                {
                    Intent alarmIntent = new Intent(context, KaLocalNotificationReceiver.class);
                    pendingAlarm = PendingIntent.getBroadcast(
                            context, id, alarmIntent, KaPendingIntentUtils.getMutability()
                    );
                }

                // The alarm is cancelled, then the PendingIntent, and the map entry is removed.
                alarmManager.cancel(pendingAlarm);
                pendingAlarm.cancel();
                mapIdToIntent.remove(id);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads the same stored flag that getAuthorizationStatus uses; the method below sets it, so a
     * missing grant reports DENIED on Android 13 and later.
     */
    static public boolean debugHasRequestedNotificationPermission() {
        Context context = NorvanexActivity.getContext();
        if (context == null) {
            return false;
        }
        return isPermissionRequested(context);
    }

    static public void debugMarkNotificationPermissionRequested() {
        Context context = NorvanexActivity.getContext();
        if (context == null) {
            return;
        }
        markPermissionRequested(context);
    }
}
