/*
 * Shows a shake screenshot in a full-screen, transparent dialog with send and cancel buttons.
 * showPopup only opens a dialog when popupShown is false, and keeps the open dialog in the static
 * instance so dismissPopup can close it from anywhere. Send hands the bitmap to
 * ShakeHelper.cachedBitmap, then opens the conversation. onStop resets the static state and
 * recycles the screenshot unless it was handed over.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.alvolor.helpchatter.shake.ShakeHelper;

public class ShakePopupDialog extends Dialog {

    public static boolean popupShown;
    public static ShakePopupDialog instance;

    public Bitmap screenshot;

    /**
     * The static fields are reset even when no dialog is showing.
     */
    public static void dismissPopup() {
        if (instance != null && instance.isShowing()) {
            instance.dismiss();
        }

        instance = null;
        popupShown = false;
    }

    public static void showPopup(Activity activity, Bitmap screenshotBmp) {
        // Nothing happens if a popup is already up, the activity is missing or finishing, or there
        // is no bitmap.
        if (!popupShown && activity != null && !activity.isFinishing() && screenshotBmp != null) {
            instance = new ShakePopupDialog(activity, screenshotBmp);
            instance.show();

            popupShown = true;
        }
    }

    public ShakePopupDialog(Activity context, Bitmap bitmap) {
        super(context);

        screenshot = bitmap;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate view
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View root = mInflater.inflate(R.layout.fragment_helpchatter_shake_popup, null);
        setContentView(root);

        // resize to fullscreen
        Window window = getWindow();
        // Without dimming and with a transparent background, the layout's own background view
        // fills the whole screen and takes outside taps.
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        // setup views
        View backgroundView = root.findViewById(R.id.view_background);
        View popupView = root.findViewById(R.id.view_shake_popup);
        ImageView imageView = root.findViewById(R.id.image_view_shake_popup);
        Button buttonSend = root.findViewById(R.id.button_send_image);
        Button buttonCancel = root.findViewById(R.id.button_cancel);

        // setup screenshot
        if (screenshot != null) {
            imageView.setImageBitmap(screenshot);
        }

        // setup buttons
        backgroundView.setOnClickListener(this::onCancel);
        // Taps on the popup body are consumed so they don't reach the background's cancel
        // listener.
        popupView.setOnClickListener(view -> {
            // prevents clicks going through the dialog
        });
        buttonSend.setOnClickListener(this::onSend);
        buttonCancel.setOnClickListener(this::onCancel);
    }

    @Override
    public void onStop() {
        super.onStop();

        popupShown = false;
        // The bitmap is not recycled after onSend has stored it in ShakeHelper.cachedBitmap, since
        // the conversation still uses it.
        if (screenshot != null && screenshot != ShakeHelper.cachedBitmap) {
            screenshot.recycle();
            screenshot = null;
        }

        instance = null;
    }

    private void onSend(@SuppressWarnings("unused") View view) {
        // Stored before dismiss, so onStop sees it as handed over and keeps it.
        ShakeHelper.cachedBitmap = screenshot;
        Helpchatter.openConversation();
        dismiss();
    }

    private void onCancel(@SuppressWarnings("unused") View view) {
        dismiss();
    }

}
