/*
 * Checks that when the server already holds a birth date for this device's ANDROID_ID, the first
 * session start adopts it. The start log must carry that date with device_new false, and the
 * client's birth day must match it.
 */
package com.miterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManTest {

    @After
    public void tearDown() {
        PhoenixLaunch.finish();
    }

    @Test
    public void firstStartRegistersDeviceAndTheServersBirthDateWins() throws Exception {
        // The device was registered by an earlier install.
        PhoenixLaunch.launch(() -> PhoenixLaunch.server.birthDates.put(PhoenixLaunch.ANDROID_ID, 1500000000L));

        // This waits up to 15 seconds for the first session start log of the launch.
        JsonObject start = PhoenixLaunch.server.awaitLog(l -> l.get("type").getAsString().equals("s"), 15000);
        assertNotNull(start);
        assertEquals(1500000000L, start.get("birth_date").getAsLong());
        assertFalse(start.get("device_new").getAsBoolean());
        assertEquals(1500000000L, PhoenixCloud.getBirthDay());
    }
}
