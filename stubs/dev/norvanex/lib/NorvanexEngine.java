// Stand-in for the game engine's Java side: the "GL thread" is one background thread with a
// Looper, where the project's code hands results back to the engine.
package dev.norvanex.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

public class NorvanexEngine {
    private static Activity sActivity;
    private static Handler sGLHandler;

    static void attach(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getPackageName() {
        return sActivity == null ? null : sActivity.getPackageName();
    }

    public static synchronized void runOnGLThread(Runnable runnable) {
        if (sGLHandler == null) {
            HandlerThread thread = new HandlerThread("GLThread");
            thread.start();
            sGLHandler = new Handler(thread.getLooper());
        }
        sGLHandler.post(runnable);
    }
}
