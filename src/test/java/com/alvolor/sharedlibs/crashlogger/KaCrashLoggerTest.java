package com.alvolor.sharedlibs.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.utils.ObjectSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import localserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class KaCrashLoggerTest {

    private final PlatformServer server = new PlatformServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void startServer() throws Exception {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("kaCrashLogger.url", server.start() + "platform/submitCrashLog.php");
        UserDefaults.init(context);
    }

    @After
    public void stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        System.clearProperty("kaCrashLogger.url");
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private ArrayList<?> queued() {
        return (ArrayList<?>) new ObjectSerializer().deserialize(context, "kaCrashLogQueued.sav");
    }

    private KaCrashLogger newCrashLogger() {
        KaCrashLogger crashLogger = new KaCrashLogger(Looper.getMainLooper());
        crashLogger.setSerializer(new ObjectSerializer());
        crashLogger.setContext(context);
        return crashLogger;
    }

    @Test
    public void crashIsKeptWhileServerIsDownAndSentLater() throws Exception {
        server.down = true;
        KaCrashLogger crashLogger = newCrashLogger();
        crashLogger.logCrash(new IllegalStateException("boom"));
        crashLogger.sendQueuedLogs();
        waitFor(() -> server.refused.get() == 1);
        assertEquals(1, queued().size());

        // After a restart the queued crash is sent from disk.
        server.down = false;
        newCrashLogger().sendQueuedLogs();
        waitFor(() -> server.crashLogs.size() == 1 && queued().isEmpty());
        Map<String, String> form = server.crashLogs.get(0);
        assertEquals(context.getPackageName(), form.get("appName"));
        assertTrue(form.get("crashLog").contains("reason = java.lang.IllegalStateException: boom;"));
    }
}
