/*
 * Shows a system notification for a push payload that carries the "hc" key. Tapping it opens the
 * given activity class with the whole payload attached. Android 8.0 and later build it on the
 * "helpchatterandroidchannel" channel that createChannel registers. Older versions use the compat
 * builder with big text, default sound and vibration.
 */
package com.alvolor.helpchatter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    // The user-visible name of the channel.
    public static final CharSequence channelName = "Help Chatter";

    /**
     * -1 means "no icon given". On 8.1 and earlier only customIconId is used; later versions use
     * only iconIdFromData. So on SDK 28, with iconIdFromData -1 and any custom icon, the result is
     * ic_stat_name.
     */
    public static int resolveSmallIcon(int iconIdFromData, int customIconId) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            if (customIconId != -1) {
                return customIconId;
            }
        } else {
            if (iconIdFromData != -1) {
                return iconIdFromData;
            }
        }
        return R.drawable.ic_stat_name;
    }

    public static void createChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one passed to the Notification.Builder below, or the
            // notification is posted to a channel that was never created.
            NotificationChannel notificationChannel = new NotificationChannel("helpchatterandroidchannel", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void showNotification(Context context, Bundle data, Class<?> cls, int iconId, int customIcon) {
        // Bundles without the "hc" key are ignored.
        if (!data.containsKey("hc")) {
            return;
        }
        String title = data.getString("title", "");
        String message = data.getString("message", "");
        // The clock time, cut to an int, is both the request code and the notification id, so each
        // call gets its own PendingIntent and its own notification.
        int randomId = (int) System.currentTimeMillis();

        Intent notifyIntent = new Intent(context, cls);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The whole payload rides along under "hcClick" so the opened activity can tell which
        // notification was tapped.
        notifyIntent.putExtra("hcClick", data);
        int iconIdFromData = iconId;
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, randomId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        NotificationManager notificationManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, "helpchatterandroidchannel")
                    .setSmallIcon(resolveSmallIcon(iconIdFromData, customIcon))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(notifyPendingIntent)
                    .build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(notificationManager);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(resolveSmallIcon(iconIdFromData, customIcon))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(notifyPendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(notificationManager);

            notification = builder.build();
        }

        notificationManager.notify(randomId, notification);
    }
}
