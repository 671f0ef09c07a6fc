/*
 * Checks the analytics client against a stub log server started by PhoenixLaunch. An event must
 * arrive with its parameters, dimensions, and session and device ids. Two events queued behind
 * busy work must keep their own dimensions. push_status must follow the notification permission
 * and Do Not Disturb. Each test launches first, tearDown finishes the launch, and awaitEvent
 * blocks until a log with the given name reaches the server.
 */
package com.alvolor.shared.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.alvolor.shared.core.KaSystemInfo;
import com.google.gson.JsonObject;
import com.miterix.PhoenixCloud;
import com.miterix.PhoenixLaunch;
import com.miterix.PhoenixThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KaPhoenixTest {

    @After
    public void tearDown() {
        // Ends the launch after each test, since every test starts its own.
        PhoenixLaunch.finish();
    }

    private static JsonObject awaitEvent(String name) throws InterruptedException {
        // Waits up to 15 s for a log with a matching name; a null result fails, with the event
        // name as the message.
        JsonObject log = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals(name), 15000);
        assertNotNull(name, log);
        return log;
    }

    @Test
    public void eventReachesServerWithParametersDimensionsAndSession() throws Exception {
        PhoenixLaunch.launch();
        HashMap<String, Object> dimensions = new HashMap<>();
        dimensions.put("coin_bal", 120);
        // Both maps hold an empty string; only the parameter's absence is checked below.
        dimensions.put("flight", "");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("song", "Canon");
        parameters.put("stars", 3);
        parameters.put("note", "");

        KaPhoenix.logEvent("level_end", dimensions, parameters);

        JsonObject log = awaitEvent("level_end");
        assertEquals("e", log.get("type").getAsString());
        JsonObject custom = log.getAsJsonObject("custom");
        assertEquals("Canon", custom.get("song").getAsString());
        assertEquals(3, custom.get("stars").getAsInt());
        // The empty note parameter is dropped from custom.
        assertFalse(custom.has("note"));
        assertEquals(120, log.getAsJsonObject("custom_dimensions").get("coin_bal").getAsInt());
        // The session id comes from the running session, and the device id from the launch's fixed
        // Android ID.
        assertEquals(PhoenixCloud.getThisSession().ID, log.get("session_uuid").getAsString());
        assertEquals(PhoenixLaunch.ANDROID_ID, log.get("device_uuid").getAsString());
        assertEquals("com.alvolor.pianotiles2gp", log.get("bundle_id").getAsString());
    }

    @Test
    public void backToBackEventsKeepTheirOwnDimensions() throws Exception {
        PhoenixLaunch.launch();
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the thread until the latch counts down or 5 s pass, so both logEvent calls queue
        // behind this task.
        PhoenixThread.execute(() -> { // the thread that builds the events is still at earlier work
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // Each call gets its own map, and the event must show 15 here, not the later 5.
        HashMap<String, Object> before = new HashMap<>();
        before.put("gem_bal", 15);
        KaPhoenix.logEvent("gem_before_spend", before, new HashMap<>());
        HashMap<String, Object> after = new HashMap<>();
        after.put("gem_bal", 5);
        KaPhoenix.logEvent("gem_after_spend", after, new HashMap<>());
        // The thread is released only after both calls have returned, so both events are built
        // while their callers have already moved on.
        busy.countDown();

        assertEquals(15, awaitEvent("gem_before_spend").getAsJsonObject("custom_dimensions").get("gem_bal").getAsInt());
        assertEquals(5, awaitEvent("gem_after_spend").getAsJsonObject("custom_dimensions").get("gem_bal").getAsInt());
    }

    @Test
    public void pushPreferenceFollowsPermissionAndDoNotDisturb() throws Exception {
        PhoenixLaunch.launch();
        KaPhoenix.logEvent("before", new HashMap<>(), new HashMap<>());
        // Before the permission is granted, the status is Disabled.
        assertEquals("Disabled", awaitEvent("before").get("push_status").getAsString());

        shadowOf(PhoenixLaunch.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The preference is read again after the grant, so the next event reports Enabled
        // (prominent) with has_push true.
        KaPhoenix.updatePushPreference();
        KaPhoenix.logEvent("granted", new HashMap<>(), new HashMap<>());
        JsonObject granted = awaitEvent("granted");
        assertEquals("Enabled (prominent)", granted.get("push_status").getAsString());
        assertEquals(true, granted.get("has_push").getAsBoolean());

        KaSystemInfo.setActivity(PhoenixLaunch.activity);
        NotificationManager notifications = (NotificationManager) PhoenixLaunch.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access is granted first because the platform rejects setInterruptionFilter
        // without it.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Priority-only mode makes the status Enabled (delivered quietly).
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        KaPhoenix.updatePushPreference();
        KaPhoenix.logEvent("quiet", new HashMap<>(), new HashMap<>());
        assertEquals("Enabled (delivered quietly)", awaitEvent("quiet").get("push_status").getAsString());
    }
}
