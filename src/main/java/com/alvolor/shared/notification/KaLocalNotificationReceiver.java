/*
 * Handles a fired local-notification broadcast: it reads the title, message and id extras, builds
 * a notification that opens the app's launch activity, and for a repeating notification with a
 * positive interval schedules the next one under the same id. If the package lookup or its launch
 * intent fails, nothing is shown and no repeat is scheduled.
 */
package com.alvolor.shared.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alvolor.shared.utils.KaPendingIntentUtils;

public class KaLocalNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String title = intent.getStringExtra(KaLocalNotification.TITLE);
        String message = intent.getStringExtra(KaLocalNotification.MESSAGE);
        // A missing id extra falls back to 0, which is then used as both the PendingIntent request
        // code and the notification id.
        int id = intent.getIntExtra(KaLocalNotification.REQUEST_CODE, 0);

        Log.d("KaLocalNotification",
            "onReceive id=" + id
                + " title=" + title
                + " nowMs=" + System.currentTimeMillis());

        String packageName = null;
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        if(packageName != null)
        {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            if (launchIntent != null)
            {
                launchIntent.putExtra(
                        "appLaunchType",
                        "local_notification");
                // SINGLE_TOP lets an already running top instance of the launch activity receive
                // the intent instead of a new copy being stacked.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Using the id as request code keeps pending intents of different notifications
                // distinct, so one does not replace another's extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        id,
                        launchIntent,
                        KaPendingIntentUtils.getMutability());

                KaNotificationBuilder.buildNotification(context, title, message, pendingIntent, id);

                boolean isRepeating = intent.getBooleanExtra(KaLocalNotification.IS_REPEATING, false);

                if (isRepeating)
                {
                    long intervalSeconds = intent.getLongExtra(KaLocalNotification.INTERVAL_SECONDS, 0);

                    // Repeating with a missing or zero interval is not rescheduled, so the chain
                    // stops after this delivery.
                    if (intervalSeconds > 0)
                    {
                        Log.d("KaLocalNotification",
                            "reschedule id=" + id + " nextInSec=" + intervalSeconds);
                        KaLocalNotification.scheduleNotification(
                            context.getApplicationContext(),
                            id,
                            title,
                            message,
                            intervalSeconds,
                            intervalSeconds,
                            true,
                            intent.getStringExtra(KaLocalNotification.ACTION)
                        );
                    }
                }
                else
                {
                    Log.d("KaLocalNotification",
                        "no reschedule id=" + id + " (one-shot)");
                }
            }
        }
    }
}
