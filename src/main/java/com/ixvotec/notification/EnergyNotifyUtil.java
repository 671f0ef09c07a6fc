/*
 * Schedules and shows a local reminder notification. setEnergyNotify arms an alarm thirty minutes
 * ahead whose broadcast targets EnergyReceiver and carries the title and message as extras. When
 * the alarm fires, the receiver calls showEnergyNotification, which builds the notification on the
 * channel from ensureChannel and opens AppActivity on tap. The action and extra-key fields are
 * read by EnergyReceiver, so both sides depend on the same values.
 */
package com.ixvotec.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alvolor.pianotiles2gp.R;
import dev.norvanex.app.AppActivity;

import java.util.Calendar;

public class EnergyNotifyUtil {
    public static String ENERGY_NOTIFY_ACTION = "com.ixvotec.notification.EnergyReceiver";
    public static String ENERGY_NOTIFY_DES = "energy_notify_des";
    public static String ENERGY_NOTIFY_TITLE = "energy_notify_title";

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call target the same PendingIntent and
     * replace its extras, and the cancel below clears any earlier alarm, so only one reminder is
     * pending at a time.
     */
    private static void scheduleEnergyNotify(Context context, String title, String notifyMsg) {
        Intent receiverIntent = new Intent(context, EnergyReceiver.class);
        receiverIntent.setPackage(context.getPackageName());
        receiverIntent.setAction(ENERGY_NOTIFY_ACTION);
        receiverIntent.putExtra(ENERGY_NOTIFY_DES, notifyMsg);
        receiverIntent.putExtra(ENERGY_NOTIFY_TITLE, title);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The trigger is wall-clock now plus 30 minutes; RTC_WAKEUP wakes the device when it is
        // reached.
        c.add(Calendar.MINUTE, 30);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // Picks the most exact alarm the API level allows: exact and allowed in Doze from 23,
        // exact from 19, and plain set below that, which the system may deliver late.
        if (Build.VERSION.SDK_INT >= 23) {
            //6.0才用
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
            } catch (SecurityException e) {
                // Without exact-alarm access, fall back to an inexact alarm that still fires in Doze.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        }
    }

    public static void setEnergyNotify(Context context, String notifyMsg) {

        Log.d("cheng", "setEnergyNotify.." + notifyMsg);
        // A null or empty message schedules nothing; the title passed on is always empty, so the
        // shown notification falls back to the app name.
        if (TextUtils.isEmpty(notifyMsg)) {
            return;
        }
        scheduleEnergyNotify(context, "", notifyMsg);

    }

    /**
     * The channel the older version's notifications post to, made when missing: from Android 8 a
     * notification without a channel is not shown.
     */
    static String ensureChannel(Context context) {
        String channelId = "ixvotec_notification";
        // Channels exist only from API 26; creating a channel whose id already exists makes no
        // duplicate, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        return channelId;
    }

    public static void showEnergyNotification(Context context, String title, String message) {

        Intent intent = new Intent(context, AppActivity.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so each
        // notification carries a fresh one.
        PendingIntent pending = PendingIntent.getActivity(context, 1880563010, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Notification notification = new NotificationCompat.Builder(context, ensureChannel(context))
                .setSmallIcon(com.ixvotec.tiles2.R.drawable.notification_icon)
                .setColor(0xff2b4d62)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name): title)
                .setContentText(TextUtils.isEmpty(message) ? "": message)
                .build();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pending;


        android.app.NotificationManager manager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 10001 makes a new notification replace the previous one instead of
        // stacking.
        manager.notify(10001, notification);

    }
}
