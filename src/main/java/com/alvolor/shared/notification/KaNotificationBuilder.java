/*
 * Builds and posts a notification with a title, a message and a tap intent, which is cleared when
 * tapped. Android 8 and later use a channel-based Notification.Builder, and the channel is created
 * just before each post. Older versions use NotificationCompat with big-text style and the default
 * sound.
 */
package com.alvolor.shared.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

public class KaNotificationBuilder
{
    private final static String CHANNEL_ID = "HCFrameworkNotificationChannel";
    private final static CharSequence channelName = "HCFramework";
    /**
     * Channels exist only from Android 8; calling this again for an existing channel id does not
     * reset the user's settings for that channel.
     */
    private static void createNotificationChannel(final NotificationManager notificationManager)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void buildNotification(@NonNull final Context context, @NonNull final String title, @NonNull final String message,
                                @NonNull final PendingIntent pendingIntent, final int id)
    {
        // The channel is created before notify, because on Android 8 and later a notification for
        // a missing channel is not shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(getSmallIcon(context))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createNotificationChannel(notificationManager);
                // Posting again with the same id replaces the notification shown under that id.
                notificationManager.notify(id, notification);
            }
        }else{
            // The big-text style lets long messages expand; this branch never creates a channel
            // because of the version check inside createNotificationChannel.
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(getSmallIcon(context))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setContentIntent(pendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                createNotificationChannel(notificationManager);
                notificationManager.notify(id, notification);
            }
        }
    }

    /**
     * Looks up the drawable named notification_icon in the app's package at runtime; getIdentifier
     * returns 0 when no such resource exists.
     */
    public static int getSmallIcon(@NonNull final Context context) {
        return context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
    }
}
