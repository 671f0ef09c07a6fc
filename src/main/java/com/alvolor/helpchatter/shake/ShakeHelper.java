/*
 * Turns a device shake into a feedback screen, a screenshot preview, or both, for the activity
 * last passed to setActivity. The singleton holds the shared state: the application context, a
 * weak activity reference, an optional support FragmentManager and the feature flags. Enabling
 * screenshot or feedback lazily creates the sensor manager and AccelerometerListener, but only if
 * setAppContext has already run. updateSensors then keeps the listener registered only while shake
 * and at least one feature are on. A captured bitmap, from ScreenCaptureManager or from Unity
 * bytes, is shown as a fragment when a FragmentManager exists and otherwise as a popup on the UI
 * thread.
 */
package com.alvolor.helpchatter.shake;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.alvolor.helpchatter.FeedbackLauncher;
import com.alvolor.helpchatter.FragmentFeedbackLauncher;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterService;
import com.alvolor.helpchatter.ScreenCaptureManager;
import com.alvolor.helpchatter.ShakePopupDialog;
import com.alvolor.helpchatter.ShakeScreenshotFragment;

import java.lang.ref.WeakReference;

public class ShakeHelper {


    /**
     * Weak, so the singleton does not keep a finished activity alive; getCurrentActivity returns
     * null once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;
    public FragmentManager fragmentManager;
    /**
     * Derived from fragmentManager in setActivity. It chooses fragment-based UI over the popup and
     * launcher used for plain activities.
     */
    public boolean hasFragmentManager;

    public Context appContext;
    public AccelerometerListener shakeDetector;
    public SensorManager sensorManager;
    public boolean screenshotEnabled;
    public boolean sensorsRegistered = false;
    public boolean feedbackEnabled;

    public boolean shakeEnabled = false;

    /**
     * Holder idiom: INSTANCE is built when getInstance first loads this class, and JVM class
     * initialization runs that creation only once.
     */
    public static class InstanceHolder {
        public static final ShakeHelper INSTANCE = new ShakeHelper();
    }
    public static ShakeHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setAppContext(Context ctx) {
        // Stores the application context rather than the given one, so an activity passed here is
        // not retained.
        appContext = ctx.getApplicationContext();
    }

    public void setActivity(Activity activity) {
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
            if (activity instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity)activity;
                fragmentManager = fragmentActivity.getSupportFragmentManager();
            } else {
                fragmentManager = null;
            }
        } else {
            activityRef = null;
            fragmentManager = null;
       }

        // Recomputed on every call. Passing null or a plain Activity clears it, which sends later
        // UI through ShakePopupDialog and FeedbackLauncher.
        hasFragmentManager = fragmentManager != null;
    }

    public void setScreenshotEnabled(boolean arg)  {
        screenshotEnabled = arg;
        // Registration happens only when a feature is turned on; turning it off just lets
        // updateSensors unregister. Without appContext, registerSensors does nothing and
        // updateSensors returns early, so setAppContext must come first.
        if (!sensorsRegistered && arg) {
            registerSensors();
        }
        updateSensors();
    }

    public void setFeedbackEnabled(boolean arg)    {
        feedbackEnabled = arg;
        if (!sensorsRegistered && arg) {
            registerSensors();
        }
        updateSensors();
    }

    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    /**
     * Shake alone never creates the detector; one of the two features must already have registered
     * sensors.
     */
    public void enableShake() {
        shakeEnabled = true;
        updateSensors();
    }

    public void disableShake() {
        shakeEnabled = false;
        updateSensors();
        // Only the plain-activity popup and feedback launcher are dismissed here, each only while
        // its feature is on. Fragment-based UI is left alone.
        if (!hasFragmentManager) {
            if (screenshotEnabled) {
                ShakePopupDialog.dismissPopup();
            }
            if (feedbackEnabled) {
                FeedbackLauncher.dismiss();
            }
        }
    }

    public final Activity getCurrentActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public final void registerSensors() {
        // Runs once: after sensorManager and shakeDetector exist they are reused, and later calls
        // change nothing.
        if (!sensorsRegistered && appContext != null && sensorManager == null && shakeDetector == null) {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            shakeDetector = new AccelerometerListener();
            shakeDetector.setListener(this::onShake);
            sensorsRegistered = true;
        }
    }


    public final void updateSensors() {
        if (!sensorsRegistered) {
            return;
        }
        // Example: with screenshot on, feedback off and shake on, the listener registers. Turning
        // shake off unregisters it even though both feature flags keep their values.
        if ((screenshotEnabled || feedbackEnabled) && shakeEnabled) {
            shakeDetector.register(sensorManager);
        } else {
            shakeDetector.unregister();
        }
    }

    public final void onShake() {
        // Drops shakes that arrive after disableShake or before setAppContext.
        if (appContext == null || !shakeEnabled) {
            return;
        }

        Activity activity = getCurrentActivity();
        if (null == activity) {
            return;
        }

        // Feedback and screenshot are handled independently, so with both enabled a single shake
        // does both.
        if (feedbackEnabled) {
            if (hasFragmentManager) {
                FragmentFeedbackLauncher.launch(fragmentManager);
            } else {
                activity.runOnUiThread(() -> FeedbackLauncher.launch(activity));
            }
        }

        if (screenshotEnabled) {
            // The delay comes from ScreenCaptureManager for this activity. The activity is
            // captured in the lambda now, so a later setActivity does not change which activity is
            // captured.
            long delayTime = ScreenCaptureManager.getInstance().getCaptureDelay(activity);
            HelpchatterService.getInstance().runDelayed(appContext, delayTime, () -> captureScreenshot(activity), null);
        }
    }


    private void captureScreenshot(Activity activity) {
        // In Unity mode with a bridge, capture is requested by message and the image returns
        // through onUnityScreenshotReady. Otherwise the bitmap is passed to onScreenshotCaptured.
        if (HelpchatterService.getInstance().isUnityMode() && HelpchatterService.getInstance().getUnityBridge() != null) {
            HelpchatterService.getInstance().sendUnityMessage("HelpchatterReceiver", "OnStartShakeScreenshot", "");
        } else {
            ScreenCaptureManager.getInstance().captureScreen(activity, (bitmap) -> onScreenshotCaptured(activity, bitmap));
        }
    }

    /* Unity screenshot is already available as bytes, convert to preserve consistency */
    public void onUnityScreenshotReady(byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length == 0) {
            Helpchatter.getInstance().logError("Helpchatter capture screen failed. No imageBytes data!");
            return;
        }

        // decodeByteArray returns null for data it cannot decode, and the check below then skips
        // showing anything.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        // Uses whichever activity is current when the bytes arrive, not the one from shake time.
        Activity activity = getCurrentActivity();
        if (activity != null && bitmap != null) {
            if (hasFragmentManager) {
                ShakeScreenshotFragment.show(activity, fragmentManager, bitmap);
            } else {
                activity.runOnUiThread(() -> ShakePopupDialog.showPopup(activity, bitmap));
            }
        }
    }


    private void onScreenshotCaptured(Activity activity, Bitmap bitmap) {
        if (bitmap != null) {
            showScreenshot(activity, bitmap);
        } else {
            Helpchatter.getInstance().logError("Helpchatter capture screen failed");
        }
    }


    public final void showScreenshot(Activity activity, Bitmap bitmap) {
        // A finishing or destroyed activity cannot host the dialog or fragment, so the screenshot
        // is logged and dropped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Helpchatter.getInstance().logError("Helpchatter capture screen failed. No activity data!");
            return;
        }

        if (hasFragmentManager) {
            ShakeScreenshotFragment.show(activity, fragmentManager, bitmap);
        } else {
            activity.runOnUiThread(() -> ShakePopupDialog.showPopup(activity, bitmap));
        }

    }


    /**
     * Static bitmap slot shared by all callers; recycleCachedBitmap frees its pixels and clears
     * it.
     */
    public static Bitmap cachedBitmap;

    public static void recycleCachedBitmap() {
        if (cachedBitmap != null) {
            // Setting the field to null after recycle means a second call finds nothing and does
            // not recycle the same bitmap twice.
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

}
