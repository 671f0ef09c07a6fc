// Stand-in for the old engine's GL view (org.cocos2dx.lib): renders nothing; queued events run on
// the engine's GL thread; the last touch position and the multi-touch switch are kept.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public static float mPositionX;
    public static float mPositionY;
    public static boolean sMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public static void setMultipleTouchEnabled(boolean enabled) {
        sMultipleTouchEnabled = enabled;
    }

    @Override
    public void queueEvent(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
