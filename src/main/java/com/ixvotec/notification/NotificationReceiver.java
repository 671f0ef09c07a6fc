/*
 * Broadcast receiver that, for each broadcast it gets, posts a task to BackgroundThread instead of
 * working in onReceive; the posted task writes a debug log line.
 */
package com.ixvotec.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvotec.util.concurrent.BackgroundThread;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                Log.d("mys", "NotificationReceiver checkAndShowNotification");

            }
        });
    }
}
