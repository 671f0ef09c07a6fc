/*
 * Tests KaErrorLog posting errors to a local PlatformServer reached through the kaErrorLog.url
 * system property. It checks that the application's shared instance posts the app name,
 * description and extra info with device details. It checks that an error posted while the server
 * is down lands in the queued file and is sent by the retry after REQUEST_TIMEOUT of main-looper
 * time. It also checks that an error waiting for its retry is not sent again along with the next
 * one. The tests read sendingLogs, queuedLogs and isSaving directly and wait for saving to finish
 * before reading files.
 */
package com.alvolor.sharedlibs.kaErrorLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alvolor.sharedlibs.utils.ObjectSerializer;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import com.miterix.PhoenixLaunch;

import localserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class KaErrorLogTest {

    private final PlatformServer server = new PlatformServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        PhoenixLaunch.quiet();
        System.setProperty("kaErrorLog.url", server.start() + "platform/submitErrorLog.php");
    }

    @After
    public void stopServer() {
        System.clearProperty("kaErrorLog.url");
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads one of the error log's save files with the same serializer format it writes.
     */
    private ArrayList<?> saved(String file) {
        return (ArrayList<?>) new ObjectSerializer().deserialize(context, file);
    }

    private KaErrorLog newErrorLog() {
        KaErrorLog errorLog = new KaErrorLog();
        errorLog.setSerializer(new ObjectSerializer());
        errorLog.setContext(context);
        return errorLog;
    }

    @Test
    public void errorFromTheEngineIsPostedToTheServer() throws Exception {
        Robolectric.buildActivity(NorvanexActivity.class).create();
        // The application (GameApp) has set the shared log going.
        KaErrorLog.getSharedInstance().logError("Store failed", "while buying");

        waitFor(() -> server.errorLogs.size() == 1);
        Map<String, String> form = server.errorLogs.get(0);
        assertEquals(context.getPackageName(), form.get("appName"));
        assertEquals("Store failed", form.get("errorDescription"));
        assertTrue(form.get("additionalInfo").contains("while buying"));
        // additionalInfo carries the caller's text plus device details, including a "model: "
        // entry.
        assertTrue(form.get("additionalInfo").contains("model: "));
    }

    @Test
    public void errorIsKeptWhileServerIsDownAndSentByTheRetry() throws Exception {
        server.down = true;
        KaErrorLog errorLog = newErrorLog();
        errorLog.logExceptionStack("Download failed", "", new RuntimeException("timeout"));
        // The failed send is complete once sendingLogs is empty and isSaving is false; only then
        // are both files stable to read.
        waitFor(() -> errorLog.sendingLogs.isEmpty() && !errorLog.isSaving);

        assertEquals(1, saved(KaErrorLog.QUEUED_FILENAME).size());
        assertEquals(0, saved(KaErrorLog.FILENAME).size());

        server.down = false;
        // Advances main-looper time by REQUEST_TIMEOUT so the scheduled retry runs now that the
        // server accepts posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KaErrorLog.REQUEST_TIMEOUT));
        waitFor(() -> server.errorLogs.size() == 1 && errorLog.queuedLogs.isEmpty() && !errorLog.isSaving);
        // Sent and pending logs are kept in their own files.
        assertEquals(1, saved(KaErrorLog.FILENAME).size());
        assertEquals(0, saved(KaErrorLog.QUEUED_FILENAME).size());
    }

    @Test
    public void anErrorWaitingForItsRetryIsNotSentAgainWithTheNextError() throws Exception {
        server.down = true;
        KaErrorLog errorLog = newErrorLog();
        errorLog.logExceptionStack("Download failed", "", new RuntimeException("timeout"));
        waitFor(() -> errorLog.sendingLogs.isEmpty() && !errorLog.isSaving);

        server.down = false;
        // The new error is sent at once while the first still waits for its retry, so exactly one
        // post is expected before the retry.
        errorLog.logExceptionStack("Upload failed", "", new RuntimeException("refused"));
        waitFor(() -> server.errorLogs.size() == 1 && errorLog.sendingLogs.isEmpty());
        // Running the retry then sends the first error, for 2 posts in total; 3 would mean the
        // waiting error had also gone out with the new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KaErrorLog.REQUEST_TIMEOUT));
        waitFor(() -> errorLog.queuedLogs.isEmpty() && errorLog.sendingLogs.isEmpty() && !errorLog.isSaving);
        assertEquals(2, server.errorLogs.size());
    }
}
