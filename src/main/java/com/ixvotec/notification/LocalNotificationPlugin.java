/*
 * Posts and schedules local notifications and cancels them. Each add method turns its string id
 * into an int, which serves as both the notification id and the PendingIntent request code. The id
 * is also kept in the static field and stored in UserDefaults. addLocalNotification posts through
 * NotificationManager, either at once or after a Handler delay, and a tap opens AppActivity. The
 * two alarm methods instead set AlarmManager alarms that broadcast title, content and requestCode
 * to LocalNotificationReceiver. The add methods do nothing when AppActivity's activity reference
 * is null, while cancel and cancelAll read GameApp.mContext with no null check.
 */
package com.ixvotec.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dev.norvanex.app.AppActivity;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.core.UserDefaults;

import java.util.Calendar;

public class LocalNotificationPlugin {
   /**
    * Holds the id parsed by the most recent add call. cancelAll resets it to 100, and every add
    * call overwrites it again.
    */
   private static int notificationId;
    /**
     * When delaySeconds is zero or negative, the notification is posted immediately. The id must
     * parse as an int: "abc" throws NumberFormatException, the catch below swallows it, and
     * nothing is posted or stored.
     */
    public static void addLocalNotification(int delaySeconds, String title, String message,String id) {
        try {

            Context context = AppActivity.getActivityRef();
            if (context == null) {
                return;
            }
            notificationId = Integer.parseInt(id);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The channel id is the same string as the notification id, so each distinct id
                // gets its own channel. The title becomes the channel name and the message becomes
                // its description.
                NotificationChannel channel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(message);
                notificationManager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(context, AppActivity.class);
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists only from API 23, hence the version check. With
            // FLAG_UPDATE_CURRENT, a second call with the same request code reuses the existing
            // PendingIntent instead of creating another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else {
                pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The builder's channel id must match the channel created above, or the notification
            // cannot be shown on API 26 and up.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            if (delaySeconds > 0){
                // The delay lives only in this process's Handler and is lost if the process dies.
                // Posted on the main looper: the engine calls from a thread without one, under the id
                // given now, not the last one scheduled when it fires. Multiplying by 1000L keeps
                // the product in long: 3,000,000 s gives 3,000,000,000 ms, which would overflow an
                // int.
                int postId = notificationId;
                new Handler(Looper.getMainLooper()).postDelayed(() -> showNotification(notificationManager,builder,postId),delaySeconds * 1000L);
            }else {
                // Posting again under an id that is already showing replaces that notification
                // rather than adding a second one.
                notificationManager.notify(notificationId,builder.build());
            }
            // The id is stored as soon as the call returns, even when the post is still waiting in
            // the Handler. Only the last id is kept.
            UserDefaults.putInt("PianoTiles2_local_notification_current_id",notificationId);
            UserDefaults.synchronize();
        }catch (Exception e){
            // Any failure, whether a parse error or a system-service exception, is printed and
            // swallowed, so the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * receivedNotificationDate is a wall-clock time in epoch milliseconds. The alarm uses RTC
     * rather than RTC_WAKEUP, so a sleeping device delivers it only when it next wakes.
     */
    public static void addNotificationAtTime(String title,String message,String id,long receivedNotificationDate) {
        try {

            Context context = AppActivity.getActivityRef();
            if (context == null) {
                return;
            }

            notificationId = Integer.parseInt(id);
            // The Calendar only feeds the log line. Reading getTimeInMillis back later returns the
            // same value that was passed in.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(receivedNotificationDate);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so January reads as 0 and is logged as 01.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            String message2 = String.format("Expanded time: %d-%02d-%02d %02d:%02d:%02d", year, month,
                    day, hour, minute, second);
            android.util.Log.d("NotificationTest",message2);

            Intent alarmIntent = new Intent(context, LocalNotificationReceiver.class);
            // These extra keys must match the ones LocalNotificationReceiver.onReceive reads, or
            // the notification arrives with a null title and content.
            alarmIntent.putExtra("title",title);
            alarmIntent.putExtra("content",message);
            alarmIntent.putExtra("requestCode",notificationId);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Reusing the same request code with FLAG_UPDATE_CURRENT replaces the stored
                // extras. Setting an alarm with an equal PendingIntent also replaces any earlier
                // alarm for that id.
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else {
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // On API 31 and up without exact-alarm access, this opens the system settings screen
            // and returns without scheduling or storing the id. The caller must repeat the call
            // once access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                context.startActivity(intent);
                return;
            }
            // A trigger time already in the past makes AlarmManager fire the alarm immediately.
            manager.setExact(AlarmManager.RTC,calendar.getTimeInMillis(),pendingIntent);
            Log.d("NotificationTest","alarm set setExact");

            UserDefaults.putInt("PianoTiles2_local_notification_current_id",notificationId);
            UserDefaults.synchronize();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * tickCount is a millisecond offset from now to the first firing, and nextDuration is the
     * repeat interval in milliseconds.
     */
    public static void addRepeatingNotification(String title, String message, String id, int tickCount,int nextDuration) {
        try {

            Context context = AppActivity.getActivityRef();
            if (context == null) {
                return;
            }

            notificationId = Integer.parseInt(id);

            Intent alarmIntent = new Intent(context, LocalNotificationReceiver.class);
            alarmIntent.putExtra("title",title);
            alarmIntent.putExtra("content",message);
            alarmIntent.putExtra("requestCode",notificationId);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else {
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // An inexact alarm needs no exact-alarm access.
            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // For example, tickCount 5000 puts the first firing five seconds from now. The int is
            // widened to long before the addition.
            long triggerAtMillis = System.currentTimeMillis() + tickCount;

            // repeat interval is at least one minute
            if (nextDuration < 60_000){
                // For example, an interval of 30_000 becomes 60_000.
                nextDuration = 60_000;
            }

            // The system may shift inexact firings to batch them with other alarms. The alarm
            // keeps repeating until cancel is called with this id or cancelAll runs.
            manager.setInexactRepeating(AlarmManager.RTC,triggerAtMillis,nextDuration,pendingIntent);

            UserDefaults.putInt("PianoTiles2_local_notification_current_id",notificationId);
            UserDefaults.synchronize();
            Log.d("NotificationTest","One shot notification set");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The Handler in addLocalNotification calls this with the id it captured when the post was
     * made.
     */
    private static void showNotification(NotificationManager manager, NotificationCompat.Builder builder, int id) {
        manager.notify(id, builder.build());
    }


    /**
     * Intent matching ignores extras, so a bare intent with
     * the same request code finds the alarm set by the add methods.
     */
    public static void cancel(int requestCode) {
        Context context = GameApp.mContext;

        PendingIntent pendingIntent;
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT makes this return a matching PendingIntent, or create a new one
            // when none exists; cancelling a newly created one has no effect on any alarm.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // This removes both one-shot and repeating alarms for this request code, but it leaves any
        // notification already on screen in place.
        alarmManager.cancel(pendingIntent);
    }

    public static void cancelAll() {
        // Only request codes 100 to 110 inclusive, eleven in all, are cancelled. Alarms set under
        // other ids stay scheduled.
        for (int i = 100; i <= 110; i++) {
            LocalNotificationPlugin.cancel(i);
        }
        Context context = GameApp.mContext;

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears every notification the app has posted, but Handler posts still waiting from
        // addLocalNotification are not removed and will still fire.
        manager.cancelAll();
        // The in-memory field becomes 100 while the stored key becomes 0. The next add call
        // overwrites both with its own parsed id.
        LocalNotificationPlugin.notificationId = 100;

        UserDefaults.putInt("PianoTiles2_local_notification_current_id",0);
        UserDefaults.synchronize();
    }

}
