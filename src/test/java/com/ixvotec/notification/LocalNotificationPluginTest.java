/*
 * Tests the engine-facing notification calls in NativeUtil through AppActivity. In the first test
 * a permission request's granted result is passed back to the engine; in the second a notification
 * scheduled for a set time fires, and its tap reopens the game and records the launch type
 * local_notif. Two shadows record the engine callback and the launch type in static lists, which
 * each test clears after its activity is set up, so calls made during the launch are not counted.
 */
package com.ixvotec.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alvolor.shared.core.KaSystemInfo;
import com.ixvotec.util.NativeUtil;

import dev.norvanex.app.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalNotificationPluginTest.SystemInfo.class, LocalNotificationPluginTest.Engine.class})
public class LocalNotificationPluginTest {
    // Launch types recorded by the SystemInfo shadow, in call order.
    static final List<String> launches = new ArrayList<>();

    @Implements(KaSystemInfo.class)
    public static class SystemInfo {
        @Implementation
        protected static void handleNativeRecordLaunchType(String launchType) {
            launches.add(launchType);
        }
    }

    @Implements(NativeUtil.class)
    public static class Engine {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onRequestPostNotificationResponse() {
            calls.add("post notification response");
        }
    }

    @Test
    public void theAnswerToTheEnginesNotificationPermissionRequestReachesTheEngine() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        Engine.calls.clear();
        // The engine's request goes out through the running activity, where Robolectric records it
        // instead of showing a dialog.
        NativeUtil.showNotificationPermissionPopup();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(NewNotificationManager.REQUEST_POST_NOTIFICATIONS, request.requestCode);

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // the person allows
        // Robolectric does not deliver the result by itself, so it is passed in by hand with the
        // same code and permissions that were requested.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("post notification response"), Engine.calls);
    }

    @Test
    public void engineSchedulesANotificationItFiresAndItsTapOpensTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        launches.clear();
        // Allows exact alarms; the test then expects the trigger time to equal the requested one
        // exactly.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // One hour ahead, in wall-clock milliseconds.
        long at = System.currentTimeMillis() + 3_600_000L;
        // The id string 101 becomes the notification id looked up below.
        NativeUtil.SetUpNotificationAtTime("101", "Daily song", "A new song is waiting", at);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("Daily song", shadowOf(notification).getContentTitle());
        assertEquals("A new song is waiting", shadowOf(notification).getContentText());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // Sending the content intent acts as the tap. The activity intent it starts is then passed
        // to the running game through newIntent, which must record the launch as local_notif.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        game.newIntent(tap);
        assertEquals(List.of("local_notif"), launches);
    }
}
