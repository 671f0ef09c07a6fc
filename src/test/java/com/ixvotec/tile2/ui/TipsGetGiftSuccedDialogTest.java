/*
 * Robolectric test of the reward dialog's static launcher. A count of 0 starts no activity. A
 * count of 3 records an intent, which is built into the dialog activity. Its two texts are
 * checked, then three seconds of main-looper time pass and the dialog must be finishing.
 */
package com.ixvotec.tile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvotec.tiles2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TipsGetGiftSuccedDialogTest {

    @Test
    public void showsTheRewardAndClosesItself() {
        Application app = RuntimeEnvironment.getApplication();
        TipsGetGiftSuccedDialog.showTipsGetSuccedDialog(app, 0, 1);
        // With a count of 0 the launcher records no intent, so the application shadow has nothing
        // to return.
        assertNull(shadowOf(app).getNextStartedActivity());

        TipsGetGiftSuccedDialog.showTipsGetSuccedDialog(app, 3, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started intents, so this one is built and set up by hand to
        // deliver its extras to the activity.
        TipsGetGiftSuccedDialog dialog = Robolectric.buildActivity(TipsGetGiftSuccedDialog.class, started).setup().get();

        assertEquals(" x 3", ((TextView) dialog.findViewById(R.id.tipsgetgift_dialog_tvbottom)).getText().toString());
        assertEquals(app.getString(R.string.installsuccess), ((TextView) dialog.findViewById(R.id.tipsgetgift_dialog_tvtop)).getText().toString());
        // The main looper is paused under Robolectric, so a delayed close only runs once its time
        // is advanced past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(dialog.isFinishing());
    }
}
