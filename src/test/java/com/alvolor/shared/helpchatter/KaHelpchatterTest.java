/*
 * Checks that KaHelpchatter holds back a launch intent carrying the "hc" extra until init runs,
 * then starts HelpchatterActivity exactly once from the given activity even though two such
 * intents arrived, and that an intent without the extra adds nothing.
 */
package com.alvolor.shared.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.helpchatter.HelpchatterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KaHelpchatterTest {

    @Test
    public void holdsAPushLaunchUntilInitThenOpensTheChatOnce() throws Exception {
        // A fresh process: nothing has initialised the chat yet.
        Field initialized = KaHelpchatter.class.getDeclaredField("initialized");
        // The flag is private static, so reflection clears it to make handleLaunchIntent see a
        // chat that has not been initialised.
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        KaHelpchatter.handleLaunchIntent(new Intent().putExtra("hc", "1"));
        KaHelpchatter.handleLaunchIntent(new Intent().putExtra("hc", "1"));
        KaHelpchatter.handleLaunchIntent(new Intent());
        ShadowLooper.idleMainLooper();
        // Nothing starts before init, even after the main looper has run.
        assertNull(shadowOf(game).getNextStartedActivity());

        KaHelpchatter.init(game);
        ShadowLooper.idleMainLooper();
        assertEquals(HelpchatterActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // A second start would show up here; two "hc" intents must still give only one.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
