package com.alvolor.shared.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import dev.norvanex.lib.NorvanexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaSessionTest {

    @Test
    public void readsSessionLogIdForTheEngine() {
        NorvanexActivity activity = Robolectric.buildActivity(NorvanexActivity.class).setup().get();
        assertEquals("0", KaSession.getCocosLogId());

        activity.getSharedPreferences("com.alvolor.sessionlogsdefault", Context.MODE_PRIVATE)
                .edit().putLong("logId", 1234L).commit();
        assertEquals("1234", KaSession.getCocosLogId());
    }
}
