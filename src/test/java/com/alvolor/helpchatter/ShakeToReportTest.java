/*
 * Drives shake-to-report. The accelerometer is added while the game is paused, so the resume
 * registers the shake listener. A burst of strong readings then shows the shake popup, and sending
 * its screenshot opens the chat, which uploads the image and clears the cached bitmap. The second
 * test starts with no remembered activity, to check that the engine's init alone gives the shake
 * code a screen to capture.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alvolor.helpchatter.shake.ShakeHelper;
import com.alvolor.shared.helpchatter.KaHelpchatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;


@RunWith(RobolectricTestRunner.class)
public class ShakeToReportTest extends HelpChatTestBase {

    /**
     * A shadow accelerometer, added to the sensor manager only inside
     * resumeTheGameWithAnAccelerometer.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Assigned by resumeTheGameWithAnAccelerometer, which each test must call before shaking.
     */
    private ShadowSensorManager shadowSensors;

    /** The game goes to the background, the device gets its accelerometer, the game comes back. */
    private void resumeTheGameWithAnAccelerometer() {
        // The manager is taken from the shake helper, so the shadow watches the same manager the
        // detector registers on.
        SensorManager sensors = ShakeHelper.getInstance().sensorManager;
        // Pausing first means the resume below registers again, now with the sensor present.
        Helpchatter.onPause();
        shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(accelerometer);
        // The game comes to the front (AppActivity.onResume).
        Helpchatter.onResume(host.getIntent());
        assertTrue(shadowSensors.hasListener(ShakeHelper.getInstance().shakeDetector));
    }

    /** A strong shake; the popup offers the screenshot, which the chat sends to the server. */
    private void shakeAndSendTheScreenshot() {
        // Three readings of 14, 18 and 22 on the z axis, each above standard gravity of about 9.8
        // m/s².
        for (float g : new float[] {14f, 18f, 22f}) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 0f, g}).build());
        }
        // Runs any popup work the detector posted to the main looper.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof ShakePopupDialog && popup.isShowing());
        popup.findViewById(R.id.button_send_image).performClick();
        Intent chatIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpchatterActivity.class.getName(), chatIntent.getComponent().getClassName());

        Robolectric.buildActivity(HelpchatterActivity.class, chatIntent).setup();
        waitFor(() -> server.media.size() == 1);
        // The cached screenshot must be dropped once it has been uploaded.
        assertTrue(ShakeHelper.cachedBitmap == null);
    }

    @Test
    public void shakingTheGameOffersTheScreenshotAndSendsItIntoTheChat() {
        resumeTheGameWithAnAccelerometer();
        shakeAndSendTheScreenshot();

        // The game goes to the background (AppActivity.onPause): shakes are no longer watched.
        Helpchatter.onPause();
        assertFalse(shadowSensors.hasListener(ShakeHelper.getInstance().shakeDetector));
    }

    @Test
    public void aShakeRightAfterTheEnginesInitOffersTheScreenshot() {
        // A new process: the game resumed before the engine's init, so no screen was handed on.
        ShakeHelper.getInstance().setActivity(null);
        // activityRef is set by reflection to an empty weak reference.
        ReflectionHelpers.setStaticField(Helpchatter.class, "activityRef", new WeakReference<>(null));
        resumeTheGameWithAnAccelerometer();

        // init with host has to hand the screen on, so that the shake after it can capture it.
        KaHelpchatter.init(host);
        shakeAndSendTheScreenshot();
    }
}
