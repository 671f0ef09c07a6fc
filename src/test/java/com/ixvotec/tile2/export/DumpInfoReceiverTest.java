/*
 * Checks that the receiver for the dumpinfo action copies the app's shared preferences into
 * dumpfiles under Env's external storage directory. It also checks that the receiver calls
 * goAsync, so the copy can finish after onReceive returns. For that reason the test waits on the
 * pending result's future rather than on the main looper.
 */
package com.ixvotec.tile2.export;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvotec.system.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DumpInfoReceiverTest {

    @Test
    public void dumpCopiesTheAppDataWithoutHoldingTheMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putInt("level", 3).commit();
        Intent dump = new Intent("com.ixvotec.tile2.export.dumpinfo");
        app.sendBroadcast(dump); // as adb's shell sends it
        shadowOf(Looper.getMainLooper()).idle();

        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(dump).get(0);
        // wentAsync is true only when the receiver took its pending result through goAsync.
        assertTrue(shadowOf(receiver).wentAsync());
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        // Blocks until the receiver finishes its pending result, and fails with a timeout after 5
        // s.
        result.getFuture().get(5, TimeUnit.SECONDS);
        File prefs = new File(Env.getExternalStorageDirectoryx(app), "dumpfiles/shared_prefs/game.xml");
        assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains("name=\"level\" value=\"3\""));
    }
}
