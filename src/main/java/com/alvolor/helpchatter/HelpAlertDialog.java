/*
 * AlertDialog that takes its texts from string resources through Utilities, reports dismissal and
 * showing to optional callbacks, and on show copies the host activity's system UI visibility onto
 * its own window. The activity is held only weakly, and only when the constructor gets an
 * Activity. In show, the window stays unfocusable until that copy is done. If the activity is
 * missing, finishing or destroyed, show clears the flag and returns without calling showListener.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

public class HelpAlertDialog extends AlertDialog implements Dismissable {
    /**
     * Holds null when the dialog was built from a non-Activity context, and show then takes its
     * early-return path.
     */
    public final WeakReference<Activity> activityRef;
    public Dismissable.DismissCallback dismissListener;
    public ShowCallback showListener;
    public String dialogName = "DEFAULT_ALERT_DIALOG_NAME";
    /**
     * Passed unchanged to dismissListener on every dismiss; nothing in this class reads it
     * otherwise.
     */
    public boolean closeOnDismiss = true;

    public HelpAlertDialog(Context context) {
        super(context);
        if (context instanceof Activity) {
            this.activityRef = new WeakReference<>((Activity) context);
        } else {
            this.activityRef = new WeakReference<>(null);
        }
    }

    /**
     * Returns an empty string, never null, while Helpchatter is not yet initialised, so the
     * resource setters below then put blank text on the dialog.
     */
    @NonNull
    public final String getLocalizedString(@StringRes int resId) {
        String string = "";
        if (Helpchatter.getInstance().isInit()) {
            string = Utilities.getInstance().getStringResource(resId);
        }
        return string;
    }

    public void setMessageResource(@StringRes int resId) {
        setMessage(getLocalizedString(resId));
    }

    public void setPositiveButtonResource(@StringRes int resId, final DialogInterface.OnClickListener listener) {
        setPositiveButton(getLocalizedString(resId), listener);
    }

    public void setNegativeButtonResource(@StringRes int resId, final DialogInterface.OnClickListener listener) {
        setNegativeButton(getLocalizedString(resId), listener);
    }

    public void setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(String text, final DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    @Override
    public void dismiss() {
        // The listener runs after the platform dismiss, so it sees a dialog that is already
        // closed.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss(this, closeOnDismiss);
        }
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            // Set before super.show so the window is created unfocusable.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        super.show();
        //the activity should never be null at this point but in case something messed up we quit
        if (window == null) {
            return;
        }
        Activity activity = activityRef.get();
        // When the activity is gone, the dim-behind flag stays set, the dialog is not made
        // cancelable here, and showListener is not called.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            return;
        }
        //we clear the dim behind flag and temporarily make the dialog window not focusable
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        //we take ui visibility options from our activity and apply them to our dialog window
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        //we make the dialog window focusable again
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        //we make the alert dialog cancelable
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        if (showListener != null) {
            showListener.onShow();
        }
    }

    public interface ShowCallback {
        void onShow();
    }
}
