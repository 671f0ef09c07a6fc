/*
 * Calls EnergyNotifyUtil.setEnergyNotify and follows the whole path: an alarm about 30 minutes
 * ahead, firing it, and the notification it posts under id 10001. That notification must have the
 * app name as title, the given text and an existing channel, and its immutable tap intent must
 * open AppActivity.
 */
package com.ixvotec.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.pianotiles2gp.R;

import dev.norvanex.app.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class EnergyNotifyUtilTest {
    @Test
    public void energyNotificationIsScheduledFiredAndOpensTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // Read from Robolectric's clock, which the alarm times also use, so the delay must come
        // out as 30 minutes, give or take 60 s.
        long now = ShadowSystem.currentTimeMillis();
        EnergyNotifyUtil.setEnergyNotify(app, "Your energy is full");

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(30 * 60_000L, alarm.triggerAtTime - now, 60_000);
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the work started by the fired alarm run before the
        // notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(10001);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Your energy is full", shadowOf(notification).getContentText());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
