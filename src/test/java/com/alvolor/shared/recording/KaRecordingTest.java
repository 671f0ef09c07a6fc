/*
 * Drives KaRecording end to end inside a launched AppActivity, with the native responses shadowed
 * into a call log. launch clears state a previous test would leave: FileProvider's cached roots,
 * the log and the services the launch started. The recording test goes through consent, a real
 * recording service, a pause and resume, then sharing, saving through a document picker and
 * clearing the cache. record and projectionGrant supply the consent screen's answer and a
 * projection token the framework accepts.
 */
package com.alvolor.shared.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.core.content.FileProvider;
import android.os.Binder;
import android.os.IInterface;

import com.alvolor.shared.helpers.MediaProjectionService;
import com.alvolor.shared.helpers.RecordActivity;

import dev.norvanex.app.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaRecordingTest.Engine.class)
public class KaRecordingTest {

    @Implements(KaRecording.class)
    public static class Engine {
        /**
         * Engine answers as "mic" or "start" with their flag, in call order.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void askMicPermissionRespond(boolean permissionGranted) {
            calls.add("mic " + permissionGranted);
        }

        @Implementation
        protected static void startRecordingRespond(boolean success) {
            calls.add("start " + success);
        }
    }

    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private Application app;

    @Before
    public void launch() {
        // FileProvider keeps its roots from an earlier test, whose app folders are gone.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Engine.calls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
        // Later getNextStartedService calls must return only the recording service.
        shadowOf(app).clearStartedServices(); // the launch set ReportService going
    }

    @Test
    public void asksForTheMicrophoneAndReportsTheAnswer() {
        KaRecording.askMicPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The microphone request goes out with request code 100, which the result below must
        // carry.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The answer reaches KaRecording through the activity's own onRequestPermissionsResult.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(List.of("mic true"), Engine.calls);
        assertTrue(KaRecording.getMicPermission());
    }

    @Test
    public void recordsAfterConsentPausesWithTheAppThenSharesSavesAndClears() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone is granted before recording starts, so no permission prompt comes up in
        // between.
        File recording = record();

        KaRecording.shareCachedRecordVideo("My run");
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent checked below.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/mp4", send.getType());
        assertEquals("My run", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is the cached recording as a FileProvider content URI under the cache root,
        // not a file path.
        assertEquals("content://com.alvolor.pianotiles2gp.fileprovider/cache/" + recording.getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        KaRecording.saveCachedRecordVideoToExternal();
        ShadowLooper.idleMainLooper();
        // Saving asks for a document to create, with the activity's REQUEST_SAVE_RECORD code.
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppActivity.REQUEST_SAVE_RECORD, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Arun.mp4");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the picked URI land in this buffer, so the copy can be compared byte for byte.
        shadowOf(app.getContentResolver()).registerOutputStream(picked, saved);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(Files.readAllBytes(recording.toPath()), saved.toByteArray());

        KaRecording.clearVideoCache();
        // clearVideoCache must delete the recording file itself.
        assertFalse(recording.exists());
    }

    /** Consent given, about 1.3 s recorded, 1.5 s paused in the background, then stopped. */
    private File record() throws Exception {
        // Starting opens the consent screen first; recording begins only once that screen gets its
        // result.
        KaRecording.startRecording(true);
        Intent consentScreen = shadowOf(activity).getNextStartedActivity();
        RecordActivity consent = Robolectric.buildActivity(RecordActivity.class, consentScreen).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(consent).getNextStartedActivityForResult();
        // The consent screen asks the system with request code 2004 and waits for the result.
        assertEquals(2004, ask.requestCode);
        shadowOf(consent).receiveResult(ask.intent, Activity.RESULT_OK, projectionGrant());
        // The engine hears that recording started only after consent is granted.
        assertEquals(List.of("start true"), Engine.calls);

        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<MediaProjectionService> service =
                Robolectric.buildService(MediaProjectionService.class, start).create().startCommand(0, 1);
        // The clock is Robolectric's: the encoders run for real while it is moved on.
        Thread.sleep(300);
        // 1.3 s of recording, then 1.5 s spent in the background between pause and resume.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        controller.pause();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        controller.resume();
        KaRecording.stopRecording();
        service.destroy();
        // Gives the encoders wall-clock time to finish writing after the service is destroyed.
        Thread.sleep(500);

        // Expects 1, the 1.3 s recorded in whole seconds; counting the pause as well would give
        // 2.8 s.
        assertEquals(1, KaRecording.getRecordedVideoLength());
        File file = AppActivity.sCacheRecordFile;
        assertTrue(file.length() > 0);
        // What the media framework reports for the file (Robolectric's muxer writes no MP4 headers).
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return file;
    }

    /** The consent screen's answer: it carries the projection token, as the system's does. */
    private static Intent projectionGrant() throws ClassNotFoundException {
        // The token's asBinder returns this binder, and the binder in turn yields the token.
        Binder binder = new Binder();
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        // Boolean methods answer true, int methods 0, asBinder the binder, and every other method
        // null.
        Object token = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[] {projection},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? (Object) true
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        // Attaching lets the receiver recover the token from the binder without crossing
        // processes.
        binder.attachInterface((IInterface) token, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }
}
