/*
 * Checks that starting the task-watch service produces a start intent for that service class, that
 * the service answers its start with START_NOT_STICKY, and that it stops itself once the app's
 * task is removed.
 */
package com.mbridge.msdk.config.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.mbridge.msdk.out.MBridgeSDKFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MBAdTaskWatchServiceTest {
    @Test
    public void watchesUntilTheTaskIsSwipedAway() {
        Application app = RuntimeEnvironment.getApplication();
        // Consent is set on the SDK before the service is started, so the start runs with consent
        // already given.
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(app, 1);

        MBAdTaskWatchService.startWatchService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MBAdTaskWatchService.class.getName(), started.getComponent().getClassName());

        MBAdTaskWatchService service = Robolectric.buildService(MBAdTaskWatchService.class, started).create().get();
        // START_NOT_STICKY tells the platform not to recreate the service if its process is killed
        // while the service is running.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));
        // This simulates the user swiping the app's task away, after which the service is expected
        // to have called stopSelf.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
