/*
 * Tests KaCrashLogger sending crash reports to a local PlatformServer, whose submit URL is passed
 * through the kaCrashLogger.url system property. One test uses the shared instance started by a
 * GameApp subclass that first writes an Android id, and checks that the id appears in the posted
 * log. The other logs a crash while the server refuses it, checks that the crash is persisted in
 * kaCrashLogQueued.sav, and then has a fresh logger send it from disk. The before and after
 * methods also save and restore the default uncaught exception handler and clear the property.
 */
package com.alvolor.sharedlibs.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.utils.ObjectSerializer;
import com.ixvotec.tile2.GameApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        // Saved here and restored in stopServer, so a default uncaught handler set during a test
        // does not outlive it.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("kaCrashLogger.url", server.start() + "platform/submitCrashLog.php");
        // UserDefaults is initialised with the application context before any logger is built.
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

    /**
     * Reads the queue file with the same ObjectSerializer format the logger writes. The cast
     * throws if the file holds anything other than an ArrayList.
     */
    private ArrayList<?> queued() {
        return (ArrayList<?>) new ObjectSerializer().deserialize(context, "kaCrashLogQueued.sav");
    }

    private KaCrashLogger newCrashLogger() {
        // The logger is bound to the main looper, which waitFor idles so its posted work runs.
        KaCrashLogger crashLogger = new KaCrashLogger(Looper.getMainLooper());
        crashLogger.setSerializer(new ObjectSerializer());
        crashLogger.setContext(context);
        return crashLogger;
    }

    /** The app on a device that has an Android id. */
    public static class DeviceApp extends GameApp {
        static final String ANDROID_ID = "a1b2c3d4e5f60789";

        @Override
        public void onCreate() {
            // Written before super.onCreate, so the id is already present when GameApp sets up the
            // shared logger.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
            super.onCreate();
        }
    }

    @Test
    @Config(application = DeviceApp.class)
    public void theAppsCrashLogCarriesTheDeviceId() throws Exception {
        KaCrashLogger crashLogger = KaCrashLogger.getSharedInstance(); // set going by GameApp
        crashLogger.logCrash(new IllegalStateException("boom"));
        crashLogger.sendQueuedLogs();
        waitFor(() -> server.crashLogs.size() == 1);
        // The log must contain "uid = <id>;", matched exactly including the trailing semicolon.
        assertTrue(server.crashLogs.get(0).get("crashLog").contains("uid = " + DeviceApp.ANDROID_ID + ";"));
    }

    @Test
    public void crashIsKeptWhileServerIsDownAndSentLater() throws Exception {
        server.down = true;
        KaCrashLogger crashLogger = newCrashLogger();
        crashLogger.logCrash(new IllegalStateException("boom"));
        crashLogger.sendQueuedLogs();
        // Waits until the server has counted one refused post; the crash must then still be in the
        // queue file.
        waitFor(() -> server.refused.get() == 1);
        assertEquals(1, queued().size());

        // After a restart the queued crash is sent from disk.
        server.down = false;
        // A new logger built with the same serializer and context reads the queue from disk. The
        // wait needs both the received post and an emptied queue.
        newCrashLogger().sendQueuedLogs();
        waitFor(() -> server.crashLogs.size() == 1 && queued().isEmpty());
        Map<String, String> form = server.crashLogs.get(0);
        assertEquals(context.getPackageName(), form.get("appName"));
        assertTrue(form.get("crashLog").contains("reason = java.lang.IllegalStateException: boom;"));
    }
}
