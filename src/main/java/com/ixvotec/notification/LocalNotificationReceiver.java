/*
 * Handles the alarm broadcasts set by LocalNotificationPlugin and the direct show command from
 * NewNotificationManager. It reads the title, content and requestCode extras and passes them to
 * Utilities to build the notification, together with a PendingIntent.
 */
package com.ixvotec.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvotec.util.Utilities;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        // A missing requestCode defaults to 100, the first code that cancelAll covers.
        int requestCode = intent.getIntExtra("requestCode",100);
        PendingIntent pendingIntent = Utilities.getInstance().getNotificationPendingIntent(context, "local_notification", requestCode);
        // The same requestCode is passed to both Utilities calls.
        Utilities.buildNotification(context, title, content, pendingIntent, requestCode);
        Log.d("NotificationTest","alarm fired");
    }
}
