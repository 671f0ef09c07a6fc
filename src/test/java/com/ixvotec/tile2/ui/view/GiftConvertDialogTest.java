/*
 * Robolectric test of the gift-code dialog opened through NativeUtil. A local ReportServer answers
 * the code lookup at the URL template read from the giftConvert.url system property. The
 * NativeUtil shadow records diamond grants and returns "text:key" for localised texts, so no
 * native code runs. The test types a padded code and presses OK. It then pumps the main looper
 * until the dialog closes, and drains the GL thread so the grant can be checked along with the
 * success toast.
 */
package com.ixvotec.tile2.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexEngine;
import localserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GiftConvertDialogTest.Engine.class)
public class GiftConvertDialogTest {

    /** Records the diamonds the old engine is given; localised texts come back as "text:key". */
    @Implements(NativeUtil.class)
    public static class Engine {
        /**
         * A synchronized list, because the grant may be recorded on a thread other than the test's
         * own.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static String getLanguageTextByKey(String key) {
            return "text:" + key;
        }

        @Implementation
        protected static void addDiamonds(int type, int count) {
            calls.add("diamonds " + type + " " + count);
        }
    }

    private final ReportServer server = new ReportServer();

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps this server's URL from reaching later tests that run in the
        // same JVM.
        System.clearProperty("giftConvert.url");
    }

    @Test
    public void okRedeemsTheCodeAtTheServerAndGrantsItsRewards() throws Exception {
        // The %s slot in the template takes the entered code; the prefix is the base address the
        // local server returns on start.
        System.setProperty("giftConvert.url", server.start() + "api/cdkeys?cdkey=%s");
        // The server answers XMAS20 with 20 under "ZS", which the test expects to become a single
        // addDiamonds(1507, 20) call.
        server.addGiftCode("XMAS20", "{\"ZS\":20}");
        Robolectric.buildActivity(AppActivity.class).setup();

        NativeUtil.showGiftConvertDialog();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_convert_code)).setText(" XMAS20 ");
        dialog.findViewById(R.id.btn_ok).performClick();
        // Polls at most 250 times at 20 ms, about five seconds, because the server reply arrives
        // off the main thread and the dialog only closes when the main looper runs.
        for (int i = 0; i < 250 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        CountDownLatch gl = new CountDownLatch(1);
        // A no-op task on the GL thread opens the latch; the test relies on it running after the
        // grant queued there before it.
        NorvanexEngine.runOnGLThread(gl::countDown);
        assertTrue(gl.await(5, TimeUnit.SECONDS));

        // Exactly one grant is expected even though the typed code had spaces around it.
        assertEquals(List.of("diamonds 1507 20"), Engine.calls);
        assertEquals("text:gift_exchangesuc", ShadowToast.getTextOfLatestToast());
    }
}
