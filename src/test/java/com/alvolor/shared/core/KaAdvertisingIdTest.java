/*
 * Checks that KaAdvertisingId.getId returns a non-empty id once an activity is set up, and the
 * same value on a second call.
 */
package com.alvolor.shared.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaAdvertisingIdTest {

    @Test
    public void resolvesAdvertisingIdOnceAndCachesIt() {
        Robolectric.buildActivity(NorvanexActivity.class).setup();

        String id = KaAdvertisingId.getId();
        assertFalse(id.isEmpty());
        assertEquals(id, KaAdvertisingId.getId());
    }
}
