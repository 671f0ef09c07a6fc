/*
 * Runs the cloud config pull end to end against a local WebServer. A wifi connection seen in the
 * service process, or a refresh asked for from the UI process, fetches the config, stores its
 * sections in shared preferences and calls NativeUtil.notifyCloudDataChanged, which the Engine
 * shadow records. setUp clears the static singletons and the call list, as a fresh process would
 * have them, serves a config of version 7 and moves the clock a day ahead. setProcess sets which
 * process RuntimeCheck reports; tearDown resets it, the system property and the server.
 */
package com.ixvotec.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixvotec.cloud.ipc.CloudCfgGetterIPCInvoker;
import com.ixvotec.ipc.IpcProvider;
import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.tile2.ui.ReportService;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;

import dev.norvanex.app.AppActivity;

import localserver.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Cloud config pulled from WebServer by the :service process and applied, as each process starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudConfigTest.Engine.class)
public class CloudConfigTest {

    /**
     * Shadows NativeUtil, so the engine notification is recorded in a list rather than reaching
     * native code; a copy-on-write list can be added to from other threads while the test reads
     * it.
     */
    @Implements(NativeUtil.class)
    public static class Engine {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation protected static void notifyCloudDataChanged() { calls.add("notifyCloudDataChanged"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final WebServer server = new WebServer();

    @Before
    public void setUp() throws Exception {
        Engine.calls.clear();
        // Clearing sInstance on these four classes makes the next getInstance build a new object,
        // as in a newly started process.
        for (Class<?> singleton : new Class<?>[] {CloudConfigGetter.class, CloudConfigUpdater.class,
                CloudUpdateReceiver.class, WifiStateReceiver.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null); // a new process
        }
        // section_ad_new is a list of JSON strings; the tests expect its one entry back as the
        // plain string {"levelplay":1}.
        server.cloudConfig = "{\"section_version\":{\"version\":\"7\"},"
                + "\"section_common\":{\"cloud_android_sdk_later_load\":true},"
                + "\"section_ad_new\":[\"{\\\"levelplay\\\":1}\"]}";
        // start returns the server's base URL, and the config path is appended to it.
        System.setProperty("cloudConfig.url", server.start() + "cloud/config");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1)); // the clock is past the 6 h throttle
    }

    @After
    public void tearDown() {
        // Clears both process flags and marks RuntimeCheck uninitialized again, so no forced
        // process carries over to the next test.
        setProcess(false, false);
        ReflectionHelpers.setStaticField(RuntimeCheck.class, "initialized", false);
        System.clearProperty("cloudConfig.url");
        server.stop();
    }

    /** RuntimeCheck as the process that runs the code at hand finds it. */
    private static void setProcess(boolean service, boolean ui) {
        ReflectionHelpers.setStaticField(RuntimeCheck.class, "initialized", true);
        ReflectionHelpers.setStaticField(RuntimeCheck.class, "serviceProcess", service);
        ReflectionHelpers.setStaticField(RuntimeCheck.class, "uiProcess", ui);
    }

    /**
     * Builds a wifi NETWORK_STATE_CHANGED intent for the given detailed state; every state other
     * than CONNECTED maps to the coarse state DISCONNECTED.
     */
    private static Intent wifi(NetworkInfo.DetailedState state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // NetworkInfo's static state table can be left empty by an earlier test; set the state itself.
        ReflectionHelpers.setField(info, "mState",
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The NetworkInfo travels in the EXTRA_NETWORK_INFO extra, where receivers of this action
        // read it.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** Lets the pull on the background thread end, then the broadcast it sent reach its receivers. */
    private static void awaitPull() throws InterruptedException {
        // The count-down is queued on the background thread behind the pull, so the latch opening
        // within 5 s shows the thread got that far; only then is the main looper idled.
        CountDownLatch pulled = new CountDownLatch(1);
        BackgroundThread.post(pulled::countDown);
        assertTrue(pulled.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiConnectAfterTheGamesLaunchPullsTheCloudConfigAndAppliesIt() throws Exception {
        // Sent sticky, so a receiver registered later still gets this first state.
        app.sendStickyBroadcast(wifi(NetworkInfo.DetailedState.DISCONNECTED)); // the state at start
        setProcess(false, true);
        // The package manager's launch intent starts AppActivity as the launcher would, and setup
        // takes it through its lifecycle up to visible.
        Robolectric.buildActivity(AppActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent started = shadowOf(app).getNextStartedService(); // what the launch set going
        assertEquals(ReportService.class.getName(), started.getComponent().getClassName());
        setProcess(true, false); // the system runs it in its process
        // Creates the service the launch asked for and runs its start command with start id 1, in
        // the service process set just above.
        Robolectric.buildService(ReportService.class, started).create().startCommand(0, 1);
        // Read before the wifi broadcast, so the next pull alarm can be checked against six hours
        // from this moment.
        long now = ShadowSystem.currentTimeMillis();
        app.sendBroadcast(wifi(NetworkInfo.DetailedState.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle(); // delivers the broadcast
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the receiver waits 1 s
        awaitPull();

        // Exactly one request to the config path, so the connect led to a single pull.
        assertEquals(List.of("/cloud/config"), server.requests);
        assertEquals("7", CloudConfigGetter.getInstance().getCloudVersion());
        assertTrue(SharePreferenceHelper.getBoolean("key_android_sdk_later_load", false));
        assertEquals("{\"levelplay\":1}", SharePreferenceHelper.getString("key_ad_new", ""));
        // Exactly one engine notification.
        assertEquals(List.of("notifyCloudDataChanged"), Engine.calls);
        // Any alarm within 60 s of six hours after now counts, which leaves room for the time
        // spent on the broadcast and the 1 s wait.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream() // beside ReportService's own
                .anyMatch(alarm -> Math.abs(alarm.triggerAtTime - now - Duration.ofHours(6).toMillis()) < 60_000));
    }

    @Test
    public void uiProcessRefreshRunsInTheServiceProcessThroughTheIpcProvider() throws Exception {
        setProcess(false, true);
        CloudConfigGetter.getInstance().forceRefreshData(app); // queued for the IPC invoker
        setProcess(true, false); // the provider's side
        // The test expects that getting the receiver in the service process and then idling the
        // main looper runs the refresh queued from the UI side.
        CloudUpdateReceiver.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        awaitPull();

        assertEquals(List.of("/cloud/config"), server.requests);
        // A new invoker reads the stored values back; the ad list and the later-load flag must
        // match the served config.
        CloudCfgGetterIPCInvoker invoker = new CloudCfgGetterIPCInvoker();
        assertEquals(List.of("{\"levelplay\":1}"), invoker.getDatas(CloudConfigKey.FUNCTION_TYPE, CloudConfigKey.SECTION_AD_NEW));
        assertTrue(invoker.getBooleanValue(CloudConfigKey.FUNCTION_TYPE, CloudConfigKey.SECTION_COMMON,
                CloudConfigKey.CLOUD_ANDROID_SDK_LATER_LOAD, false));
        // The client the provider keeps in a static field, which must be released after use.
        ContentProviderClient client = ReflectionHelpers.getStaticField(IpcProvider.class, "s_cpClientFixer");
        assertTrue(shadowOf(client).isReleased()); // each call's client
    }
}
