/*
 * Checks that KaSession.getCocosLogId reports the session log id as text: "0" before any id is
 * stored, the stored "logId" value afterwards, and one more on each launch of AppActivity from the
 * package's launch intent, starting at "1" once the shared KaSessionLogs instance is cleared.
 */
package com.alvolor.shared.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KaSessionTest {

    @Test
    public void readsSessionLogIdForTheEngine() {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        assertEquals("0", KaSession.getCocosLogId());

        // commit() writes synchronously, so the very next read already sees 1234.
        activity.getSharedPreferences("com.alvolor.sessionlogsdefault", Context.MODE_PRIVATE)
                .edit().putLong("logId", 1234L).commit();
        assertEquals("1234", KaSession.getCocosLogId());
    }

    @Test
    public void eachLaunchOfTheGameMovesTheSessionLogIdOn() throws Exception {
        // The session log of this process, not the one an earlier test's app made.
        ReflectionHelpers.setStaticField(KaSessionLogs.class, "sharedInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int launch = 1; launch <= 2; launch++) {
            ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, launcher).setup();
            String logId = String.valueOf(launch);
            // The id changes after the launch rather than during setup, so this polls: up to 200
            // rounds of idling the main looper and sleeping 50 ms, about 10 seconds, until the id
            // equals the launch number.
            for (int i = 0; i < 200 && !logId.equals(KaSession.getCocosLogId()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals(logId, KaSession.getCocosLogId());
            // Pausing, stopping and destroying ends this launch, so the next loop round is a new
            // launch that must read "2".
            game.pause().stop().destroy();
        }
    }
}
