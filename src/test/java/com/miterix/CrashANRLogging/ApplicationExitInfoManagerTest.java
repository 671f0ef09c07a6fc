/*
 * Verifies that process exits the platform recorded after the last processed timestamp are sent as
 * "App Death" events to the local analytics server, and that older exits are not sent. Before the
 * app starts, the launch callback seeds the stored app version and timestamp and the shadow
 * ActivityManager's exit history, so the manager finds them while the app initializes. The test
 * then waits for the crash event and the ANR event and checks their custom fields, including the
 * crash and ANR totals.
 */
package com.miterix.CrashANRLogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.google.gson.JsonObject;
import com.miterix.PhoenixLaunch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExitInfoManagerTest {

    @After
    public void tearDown() {
        // Stops periodic uploads and the local server and clears the URL properties; the next
        // launch resets the SDK's statics itself.
        PhoenixLaunch.finish();
    }

    private static JsonObject awaitDeath(String reason) throws InterruptedException {
        // Polls the server's received logs for up to 15 seconds for an App Death event whose
        // reason_string matches; if none arrives, the assertion fails with the reason as its
        // message.
        JsonObject log = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals("App Death")
                && l.getAsJsonObject("custom").get("reason_string").getAsString().equals(reason), 15000);
        assertNotNull(reason, log);
        return log.getAsJsonObject("custom");
    }

    @Test
    public void crashAndAnrOfEarlierRunsAreSentAsAppDeathEvents() throws Exception {
        PhoenixLaunch.launch(() -> {
            Context app = PhoenixLaunch.app;
            String version;
            try {
                // The stored version must equal the installed versionName, so the saved timestamp
                // counts as belonging to this same version.
                version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The last launch of this version processed the exits up to t=1000.
            app.getSharedPreferences("PhoenixApplicationExitInfo", Context.MODE_PRIVATE).edit()
                    .putString("LastAppVersion", version).putString("LastProcessedTimestamp", "1000").commit();
            ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
            String trace = "\"main\" prio=5 tid=1 Blocked\n  at android.os.MessageQueue.nativePollOnce(Native Method)\n"
                    + "  at com.alvolor.game.Loader.load(Loader.java:42)\n";
            // Added oldest first: the platform lists the newest first, as the shadow does.
            activityManager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                    .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(500).build());
            // This crash at 2000 is later than the saved 1000 and happened in the foreground, and
            // the test expects it to be reported as user_perceived_crash.
            activityManager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                    .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(2000)
                    .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).build());
            // The ANR at 3000 carries the main-thread trace above, and the test expects anr_name
            // to be the Loader.load frame rather than the MessageQueue frame above it.
            activityManager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                    .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(3000).setDescription("Input dispatching timed out")
                    .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8))).build());
        });

        JsonObject crash = awaitDeath("CRASH");
        assertEquals("user_perceived_crash", crash.get("instability_type").getAsString());
        // The totals count only exits after the saved timestamp: the crash at 2000 and the ANR at
        // 3000, but not the crash at 500.
        assertEquals(1, crash.get("total_crash_count").getAsInt());
        assertEquals(1, crash.get("total_anr_count").getAsInt());
        JsonObject anr = awaitDeath("ANR");
        assertEquals("user_perceived_anr", anr.get("instability_type").getAsString());
        assertEquals("com.alvolor.game.Loader.load(Loader.java:42)", anr.get("anr_name").getAsString());
        // Exactly two events: the crash at 500 predates the saved 1000 and sends nothing, and
        // neither newer exit is sent twice.
        assertEquals(2, PhoenixLaunch.server.logs.stream().filter(l -> l.has("name") && l.get("name").getAsString().equals("App Death")).count());
    }
}
