package com.miterix;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.alvolor.shared.analytics.KaPhoenix;
import com.alvolor.sharedlibs.core.Udid;
import com.alvolor.sharedlibs.core.UserDefaults;
import com.cynovik.DeviceInfo;
import com.cynovik.KoreHashMap;
import com.cynovik.KoreTimeUnit;
import com.cynovik.networkutil.NetworkUtil;
import com.miterix.CrashANRLogging.ApplicationExitInfoManager;

import dev.norvanex.lib.NorvanexActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.AnalyticsServer;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * Launches the app's analytics as a new process would, against a local AnalyticsServer. The SDK
 * keeps its state in statics, which Robolectric keeps from one test to the next, so launch()
 * first clears them.
 */
public final class PhoenixLaunch {
    public static final String ANDROID_ID = "a1b2c3d4e5f60789";
    public static AnalyticsServer server;
    public static Application app;
    public static Activity activity;

    /**
     * Starts the engine activity, registers the lifecycle observer (AppActivity.onCreate), brings
     * the process to the foreground, then initializes as the engine does; uploads then run every
     * 200 ms.
     */
    public static Activity launch() throws Exception {
        return launch(() -> { });
    }

    /** beforeStart runs once the server and the device are set up, before the app starts. */
    public static Activity launch(Runnable beforeStart) throws Exception {
        newProcess();
        server = new AnalyticsServer();
        String base = server.start();
        server.addCountryRange("0.0.0.0/1", "SE");
        server.addCountryRange("128.0.0.0/1", "BR");
        System.setProperty("phoenix.baseUrl", base);
        System.setProperty("geoip.baseUrl", base);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        beforeStart.run();
        activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        KaPhoenix.setActivity(activity);
        PhoenixLifecycleObserver.register(app);
        processLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
        KaPhoenix.initialize();
        awaitIdle();
        awaitIdle();
        PhoenixCloud.startPeriodicUploading(200);
        return activity;
    }

    /** Stops uploading and the server, so nothing runs on after the test. */
    public static void finish() {
        stopUploads();
        server.stop();
        System.clearProperty("phoenix.baseUrl");
        System.clearProperty("geoip.baseUrl");
    }

    /**
     * For tests that do not launch Phoenix: stops the uploads of the client GameApp built at the
     * app's start (placeholder host) and keeps its failures out of the shared error log.
     */
    public static void quiet() throws InterruptedException {
        awaitIdle();
        stopUploads();
        PhoenixCloud.setErrorListener((name, description, exception) -> { });
    }

    /** Stops the queue of the client built last, here or by GameApp at the app's start. */
    private static void stopUploads() {
        if (PhoenixCloud.getLogQueue() != null) {
            PhoenixCloud.getLogQueue().stopPostRoutine();
            PhoenixCloud.getLogQueue().stopPostingQueue();
        }
    }

    public static void foreground() throws InterruptedException {
        processLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
        awaitIdle();
    }

    public static void background() throws InterruptedException {
        processLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        awaitIdle();
    }

    /** Waits until PhoenixThread has run what was posted to it so far. */
    public static void awaitIdle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        PhoenixThread.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    private static LifecycleRegistry processLifecycle() {
        return (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    }

    private static void newProcess() throws InterruptedException {
        if (server != null) {
            finish();
        }
        awaitIdle();
        stopUploads();
        processLifecycle().removeObserver(getStaticField(PhoenixLifecycleObserver.class, "instance"));
        if (processLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            processLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        for (String flag : new String[] {"registered", "startPending", "resumePending", "stopPending"}) {
            setStaticField(PhoenixLifecycleObserver.class, flag, false);
        }
        setStaticField(PhoenixLifecycleObserver.class, "listener", null);
        for (String flag : new String[] {"initialized", "localCollectionDisabled", "dimensionsUpdated"}) {
            setStaticField(PhoenixCloud.class, flag, false);
        }
        for (String field : new String[] {"instance", "logQueue", "endPoints", "pushStyle"}) {
            setStaticField(PhoenixCloud.class, field, null);
        }
        PhoenixCloud.graceInterval = new KoreTimeUnit(60, TimeUnit.SECONDS);
        setStaticField(SessionMan.class, "instance", null);
        setStaticField(PhoenixCloud.class, "sessionManager", SessionMan.getInstance());
        setStaticField(Schema.class, "sBaseLog", new KoreHashMap<String, Object>());
        setStaticField(Schema.class, "pendingLogs", new ArrayList<>());
        setStaticField(Schema.class, "sDynamicBase", null);
        setStaticField(Schema.class, "geoIpCountry", null);
        Schema.sDimensions.release();
        setStaticField(DeviceInfo.class, "initialized", false);
        for (String field : new String[] {"udid", "countryIsoString", "carrier", "idfa", "idfv"}) {
            setStaticField(DeviceInfo.class, field, null);
        }
        setStaticField(DeviceInfo.GeoIP.class, "lastFetchedAt", 0L);
        setStaticField(DeviceInfo.GeoIP.class, "startedFetchAt", 0L);
        setStaticField(NetworkUtil.class, "instance", null);
        setStaticField(ApplicationExitInfoManager.class, "instance", null);
        setStaticField(UserDefaults.class, "preferences", null);
        setStaticField(UserDefaults.class, "editor", null);
        setStaticField(Udid.class, "instance", null);
    }
}
