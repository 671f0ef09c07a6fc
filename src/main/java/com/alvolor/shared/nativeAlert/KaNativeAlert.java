/*
 * Shows Android alert dialogs and toasts on the UI thread of an Activity held through a weak
 * reference, which setActivity must supply before any show call does anything. Only one dialog is
 * tracked, in currentDialog, and each new alert dismisses the previous one first. The multi-button
 * alert and a toast with a non-zero callback id report to native code: a press or an elapsed toast
 * triggers the callback with an index, and a dialog closed without a press releases it.
 */
package com.alvolor.shared.nativeAlert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alvolor.shared.error.KaError;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class KaNativeAlert {
    /**
     * Weak so this static holder does not keep a destroyed Activity alive; get() returns null
     * until setActivity is called or after the Activity is collected.
     */
    private static WeakReference activityRef = new WeakReference<>(null);
    private static AlertDialog currentDialog;

    /**
     * Must run on the UI thread, as every caller here does inside runOnUiThread; dismissing a
     * multi-button dialog fires its dismiss listener, which releases its native callback if no
     * button was pressed.
     */
    public static void dismissCurrentDialog()
    {
        if(currentDialog != null && currentDialog.isShowing())
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Native hooks keyed by the callback id: trigger passes the chosen button index (0 for
     * toasts), and release is sent when a dialog closes with no press.
     */
    private static native void nativeReleaseCallback(long id);
    private static native void nativeTriggerCallback(long id, int buttonIndex);

    public static void setActivity(Activity activity)
    {
        activityRef = new WeakReference(activity);
    }

    /**
     * Single-button alert with no listener: the button only closes the dialog and nothing is
     * reported to native code.
     */
    public static void showAlert(final String title, final String msg, final String btn)
    {
        if(activityRef.get() == null)
        {
            KaError.log("KaNativeAlert showAlert failed", "Activity weak reference is null");
            return;
        }

        Activity activity = (Activity)activityRef.get();

        activity.runOnUiThread(() ->
        {
            dismissCurrentDialog();

            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(title);
            b.setMessage(msg);
            b.setPositiveButton(btn, null);
            b.setCancelable(false);

            currentDialog = b.create();
            currentDialog.show();
        });
    }

    public static void showToast(final String message, final float toastDuration)
    {
        showToast(message, toastDuration, 0);
    }

    public static void showToast(final String message, final float toastDuration, final long callbackId)
    {
        Activity activity = (Activity)activityRef.get();
        if(activity == null)
        {
            KaError.log("KaNativeAlert showToast failed", "Activity weak reference is null");
            return;
        }

        // Strictly greater than: a duration of 2.5 gives LONG, while exactly 2.0 gives SHORT.
        final float FS_TOAST_LENGTH_TRESHOLD = 2.0f;

        activity.runOnUiThread(() ->
        {
            Toast.makeText(activity,
                    message,
                    toastDuration > FS_TOAST_LENGTH_TRESHOLD
                    ? Toast.LENGTH_LONG
                    : Toast.LENGTH_SHORT).show();
            // A callback id (0 is none) is triggered once the toast is gone: 3.5 s long, 2 s short.
            if (callbackId != 0) {
                // Triggered with button index 0 on the main looper's thread.
                new Handler(Looper.getMainLooper()).postDelayed(() -> nativeTriggerCallback(callbackId, 0),
                        toastDuration > FS_TOAST_LENGTH_TRESHOLD ? 3500 : 2000);
            }
        });
    }

    public static void showAlert(final String title,
                                 final String msg,
                                 final String[] buttons,
                                 final long callbackId)
    {
        Activity activity = (Activity)activityRef.get();
        if(activity == null)
        {
            KaError.log("KaNativeAlert showAlert failed", "Activity weak reference is null");
            return;
        }

        activity.runOnUiThread(() ->
        {
            dismissCurrentDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title); // Title to be displayed
            builder.setMessage(msg); // Message to be displayed
            builder.setCancelable(false);
            // Shared by every button listener and the dismiss listener; AlertDialog dismisses
            // itself after a click, so this flag stops that dismissal from also releasing the
            // callback.
            AtomicBoolean buttonClicked = new AtomicBoolean(false);

            // With five labels only the first three are shown; index 0 maps to the positive, 1 to
            // the negative and 2 to the neutral button, and that index is what the callback
            // receives.
            final int MAX_ALLOWED_BUTTONS = 3;

            // Restrict buttons to allow only 3
            int buttonCount = Math.min(buttons.length, MAX_ALLOWED_BUTTONS);

            // Remember the index of each button for the callback
            for(int i = 0; i < buttonCount; ++i) {
                // Copied per iteration because the lambda needs an effectively final value for its
                // own index.
                int buttonIndex = i;
                DialogInterface.OnClickListener buttonClickEventListener = (dialog, which) ->
                {
                    // Set boolean for nativeRelease
                    buttonClicked.set(true);
                    // Callback on button that was pressed
                    nativeTriggerCallback(callbackId, buttonIndex);
                };

                switch(i)
                {
                    case 0: // Positive button
                    {
                        builder.setPositiveButton(buttons[i], buttonClickEventListener);
                    }break;
                    case 1: // Negative button
                    {
                        builder.setNegativeButton(buttons[i], buttonClickEventListener);
                    }break;
                    case 2: // Neutral button
                    {
                        builder.setNeutralButton(buttons[i], buttonClickEventListener);
                    }break;
                }
            }

            // Creates the alert dialog box.
            currentDialog = builder.create();
            // Set OnDismiss listener, releasing callback if none of the buttons were pressed
            currentDialog.setOnDismissListener(dialog ->
            {
                if(!buttonClicked.get())
                {
                    nativeReleaseCallback(callbackId);
                }

                // The listener runs after a newer dialog may have taken the slot.
                if (currentDialog == dialog) currentDialog = null;
            });

            currentDialog.show();
        });
    }
}
