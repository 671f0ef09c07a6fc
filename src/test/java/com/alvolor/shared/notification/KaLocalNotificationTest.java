/*
 * Exercises KaLocalNotification's scheduling and permission flow through Robolectric's alarm,
 * notification and permission shadows. The native permission answer is shadowed to record each
 * value. The scheduling test follows one notification from alarm to posted notification, re-armed
 * repeat and cancel. The permission test walks authorization status from not determined, through
 * denied after the request, to authorized.
 */
package com.alvolor.shared.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaLocalNotificationTest.Engine.class)
public class KaLocalNotificationTest {

    @Implements(KaLocalNotification.class)
    public static class Engine {
        /**
         * Each granted flag the native side would have received, in order.
         */
        static final List<Boolean> answers = new ArrayList<>();

        @Implementation
        protected static void onRequestPermissionsResultNative(boolean granted) {
            answers.add(granted);
        }
    }

    private NorvanexActivity activity;
    /**
     * Shadow of the activity's AlarmManager, read to see what has been scheduled and when.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void schedulesPostsTapIntentRearmsRepeatAndCancels() {
        long start = ShadowSystem.currentTimeMillis();
        // Id 7, with delays of 60 and 3600 given in seconds and checked below as 60_000 and
        // 3_600_000 ms.
        KaLocalNotification.setLocalNotification(7, "Title", "Message", 60, 3600, true, "daily");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger must fall 60 s after start, with a 10 s window because the clock is read
        // before the call.
        assertTrue(alarm.getTriggerAtMs() >= start + 60_000 && alarm.getTriggerAtMs() < start + 70_000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Hands the alarm's saved intent straight to the receiver, standing in for the alarm going
        // off.
        new KaLocalNotificationReceiver().onReceive(activity, fired);

        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Title", shadowOf(posted).getContentTitle().toString());
        assertEquals("Message", shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("local_notification", tap.getStringExtra("appLaunchType"));
        // A tap on the notification must open AppActivity with "local_notification" as its launch
        // type extra.
        assertEquals("dev.norvanex.app.AppActivity", tap.getComponent().getClassName());
        // The receiver re-arms the repeat, yet only one alarm stays scheduled, now 3600 s after
        // start.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long rearmedAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(rearmedAt >= start + 3_600_000 && rearmedAt < start + 3_610_000);

        KaLocalNotification.cancelLocalNotification(7);
        // Cancelling id 7 must leave no alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void asksForPermissionAndReportsTheAnswer() {
        // Before any request has been made, the status reads as not determined.
        assertEquals(KaLocalNotification.AUTHORIZATION_NOT_DETERMINED, KaLocalNotification.getAuthorizationStatus());

        KaLocalNotification.requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(KaLocalNotification.REQUEST_CODE_NOTIFICATION_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Once asked but not yet granted, the status reads as denied.
        assertEquals(KaLocalNotification.AUTHORIZATION_DENIED, KaLocalNotification.getAuthorizationStatus());

        // The permission is granted in the shadow before the result arrives, so the status that
        // follows reads authorized.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        KaLocalNotification.onRequestPermissionsResult(KaLocalNotification.REQUEST_CODE_NOTIFICATION_PERMISSION, true);
        assertEquals(List.of(true), Engine.answers);
        assertEquals(KaLocalNotification.AUTHORIZATION_AUTHORIZED, KaLocalNotification.getAuthorizationStatus());
    }
}
