// Stand-in for the engine's GL view: renders nothing; key events are handed to the engine's
// native input (absent here, so nativeOnKey is what a test observes).
package dev.norvanex.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public class NorvanexGLSurfaceView extends View {
    private static NorvanexGLSurfaceView sInstance;

    public NorvanexGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static NorvanexGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        nativeOnKey(keyCode, true);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        nativeOnKey(keyCode, false);
        return true;
    }

    private static native void nativeOnKey(int keyCode, boolean isPressed);
}
