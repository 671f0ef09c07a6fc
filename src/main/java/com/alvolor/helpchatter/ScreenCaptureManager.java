package com.alvolor.helpchatter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures the activity's window as a bitmap.
 */
public class ScreenCaptureManager {
    private static final ScreenCaptureManager instance = new ScreenCaptureManager();

    public interface CaptureCallback {
        void onCaptured(Bitmap bitmap);
    }

    public static ScreenCaptureManager getInstance() {
        return instance;
    }

    /** Lets the shake settle before the screen is taken. */
    public long getCaptureDelay(Activity activity) {
        return 300;
    }

    /** Runs on the UI thread; the callback gets null when the window has no size yet. */
    public void captureScreen(Activity activity, CaptureCallback callback) {
        activity.runOnUiThread(() -> {
            View view = activity.getWindow().getDecorView().getRootView();
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                callback.onCaptured(null);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onCaptured(bitmap);
        });
    }
}
