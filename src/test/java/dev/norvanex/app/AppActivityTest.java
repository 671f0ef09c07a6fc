/*
 * Starts the engine's activity under Robolectric with the native engine entry points replaced by
 * shadows, each of which appends a line of text to the shared engine list. Each test can therefore
 * assert exactly which calls reached the engine and in what order. The tests cover back presses,
 * launch types taken from notification extras, handing on help chat requests, restoring static
 * recording state after process death, permission answers, and a second instance that is not the
 * task root.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.shared.core.KaSystemInfo;
import com.alvolor.shared.helpchatter.KaHelpchatter;
import com.alvolor.shared.notification.KaLocalNotification;
import com.alvolor.shared.recording.KaRecording;

import dev.norvanex.lib.NorvanexGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppActivityTest.GLView.class, AppActivityTest.SystemInfo.class,
        AppActivityTest.Recording.class, AppActivityTest.LocalNotification.class})
public class AppActivityTest {
    // The list is static because the shadow methods are static; setUp clears it so each test sees
    // only its own calls.
    static final List<String> engine = new ArrayList<>();

    // Replaces the GL view's native key hook with one that records the key code and its pressed
    // state.
    @Implements(NorvanexGLSurfaceView.class)
    public static class GLView extends org.robolectric.shadows.ShadowView {
        @Implementation
        protected static void nativeOnKey(int keyCode, boolean isPressed) {
            engine.add("key " + keyCode + " " + isPressed);
        }
    }

    @Implements(KaSystemInfo.class)
    public static class SystemInfo {
        @Implementation
        protected static void handleNativeRecordLaunchType(String launchType) {
            engine.add("launch " + launchType);
        }
    }

    @Implements(KaRecording.class)
    public static class Recording {
        @Implementation
        protected static void askMicPermissionRespond(boolean granted) {
            engine.add("mic " + granted);
        }
    }

    @Implements(KaLocalNotification.class)
    public static class LocalNotification {
        @Implementation
        protected static void onRequestPermissionsResultNative(boolean granted) {
            engine.add("notifications " + granted);
        }
    }

    @Before
    public void setUp() {
        engine.clear();
        // These statics would otherwise carry over from an earlier test, as if the process already
        // held recording state.
        AppActivity.sCacheRecordFile = null;
        AppActivity.sSaveFileUri = null;
        AppActivity.sMicEnable = false;
    }

    // Each call returns a fresh launcher intent from the manifest, so extras added in one step do
    // not carry over into the next.
    private static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void backPressReachesGlViewAsOneFullKeyPress() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcherIntent()).setup().get();
        // The back press is expected to reach the engine as key code 4 (KEYCODE_BACK), first
        // pressed and then released.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of("key 4 true", "key 4 false"), engine);
    }

    @Test
    public void notificationLaunchesAreReported() {
        Intent local = launcherIntent().putExtra("appLaunchType", "local_notification");
        ActivityController<AppActivity> running = Robolectric.buildActivity(AppActivity.class, local).setup();
        Intent remote = launcherIntent().putExtra("google.message_id", "m1");
        Robolectric.buildActivity(AppActivity.class, remote).setup();
        // The extra appLaunchType=local_notification is reported as local_notif, and a
        // google.message_id extra is reported as remote_notif.
        assertEquals(List.of("launch local_notif", "launch remote_notif"), engine);

        engine.clear();
        // A new intent delivered to the running activity is reported too, not only the intent it
        // was created with.
        running.newIntent(launcherIntent().putExtra("appLaunchType", "local_notification"));
        assertEquals(List.of("launch local_notif"), engine);
    }

    @Test
    public void helpChatLaunchIntentIsHandedOn() {
        Intent hc = launcherIntent().putExtra("hc", true);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, hc).setup();
        AppActivity activity = controller.get();
        // The chat is initialised after setup, as the engine does, and the hc request from the
        // launch intent must still lead to the chat activity being started.
        KaHelpchatter.init(activity); // the engine initialises the chat after the launch
        ShadowLooper.idleMainLooper();
        assertEquals(HelpchatterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A later hc intent delivered to the running activity starts the chat activity again.
        controller.newIntent(launcherIntent().putExtra("hc", true));
        ShadowLooper.idleMainLooper();
        assertEquals(HelpchatterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stateSurvivesProcessDeath() {
        ActivityController<AppActivity> first = Robolectric.buildActivity(AppActivity.class, launcherIntent()).setup();
        AppActivity.sCacheRecordFile = new File("/data/cache/rec.mp4");
        AppActivity.sSaveFileUri = Uri.parse("content://docs/rec.mp4");
        AppActivity.sMicEnable = true;
        Bundle saved = new Bundle();
        // The saved bundle is the only way state reaches the recreated activity, because setUp
        // below resets the statics.
        first.saveInstanceState(saved);

        setUp(); // a new process starts with the statics reset
        // Creating the activity with the saved bundle must restore all three statics from it.
        Robolectric.buildActivity(AppActivity.class, launcherIntent()).setup(saved);

        assertEquals("/data/cache/rec.mp4", AppActivity.sCacheRecordFile.getPath());
        assertEquals("content://docs/rec.mp4", AppActivity.sSaveFileUri.toString());
        assertTrue(AppActivity.sMicEnable);
    }

    @Test
    public void permissionAnswersReachTheEngine() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcherIntent()).setup().get();
        // Request 100 with record audio granted is expected to reach the mic callback as true.
        activity.onRequestPermissionsResult(100, new String[] {"android.permission.RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // An empty grant array for request 101 counts as not granted.
        activity.onRequestPermissionsResult(101, new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[0]);
        assertEquals(List.of("mic true", "notifications false"), engine);
    }

    @Test
    public void secondNonRootInstanceDoesNothing() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                launcherIntent().putExtra("appLaunchType", "local_notification"));
        // The activity is marked as not task root before create; it must then finish, report no
        // launch type and register no recording-finished receiver.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertTrue(engine.isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("ACTION_RECORDING_FINISHED")));
    }
}
