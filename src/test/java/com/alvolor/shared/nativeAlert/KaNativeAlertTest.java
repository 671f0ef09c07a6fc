/*
 * Checks the Java side of the native alert bridge under Robolectric, with the native engine entry
 * points replaced by a shadow that logs each call as a string. setUp gives KaNativeAlert a fresh
 * activity and empties the log before each test. The tests then drive dialogs and toasts and idle
 * the main looper so posted work runs. Each test compares the log with the exact callback sequence
 * it expects.
 */
package com.alvolor.shared.nativeAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaNativeAlertTest.EngineCallbacks.class)
public class KaNativeAlertTest {

    /** Records the engine callbacks that KaNativeAlert's native methods stand for. */
    @Implements(KaNativeAlert.class)
    public static class EngineCallbacks {
        /**
         * Static so that the shadow's static methods can append to it; setUp empties it because it
         * outlives each test.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeTriggerCallback(long id, int buttonIndex) {
            calls.add("trigger " + id + " " + buttonIndex);
        }

        @Implementation
        protected static void nativeReleaseCallback(long id) {
            calls.add("release " + id);
        }
    }

    @Before
    public void setUp() {
        EngineCallbacks.calls.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Alerts need an activity before showAlert is called, so each test sets a freshly built
        // one.
        KaNativeAlert.setActivity(activity);
    }

    @Test
    public void showsDialogAndReportsTappedButtonIndex() {
        // Three labels map in order to the positive, negative and neutral buttons, checked below.
        KaNativeAlert.showAlert("Title", "Message", new String[] {"Yes", "No", "Later"}, 42L);
        // The dialog is shown from posted work, so the looper must run before the latest dialog
        // exists.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Title", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // "No" is the second label, so the engine should hear index 1 with the alert's id 42.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("trigger 42 1"), EngineCallbacks.calls);
    }

    @Test
    public void lateDismissOfAnOldDialogLeavesTheNewOneDismissable() {
        KaNativeAlert.showAlert("A", "First", new String[] {"OK"}, 1L);
        KaNativeAlert.showAlert("B", "Second", new String[] {"OK"}, 2L);
        ShadowLooper.idleMainLooper();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();

        // Both alerts have been shown by now, and a single dismiss must still close the second
        // one.
        KaNativeAlert.dismissCurrentDialog();
        ShadowLooper.idleMainLooper();

        assertFalse(second.isShowing());
        // Closing without a tap releases each alert's callback and triggers none, in show order: 1
        // then 2.
        assertEquals(List.of("release 1", "release 2"), EngineCallbacks.calls);
    }

    @Test
    public void toastTriggersItsCallbackOnceGone() {
        KaNativeAlert.showToast("Saved", 3.0f, 9L);
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(EngineCallbacks.calls.isEmpty());

        // The toast lasted 3.0 seconds; moving the clock 3.5 s passes its end, and the engine then
        // hears index 0.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(List.of("trigger 9 0"), EngineCallbacks.calls);
    }
}
