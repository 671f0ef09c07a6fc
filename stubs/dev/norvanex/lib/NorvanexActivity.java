// Stand-in for the game engine's Java activity (the native engine is absent): an androidx
// ComponentActivity that keeps the running activity for getContext() and hides the system bars.
package dev.norvanex.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;

public class NorvanexActivity extends ComponentActivity {
    private static NorvanexActivity sContext;
    private boolean enableVirtualButton = true;

    public static Context getContext() {
        return sContext;
    }

    public void setEnableVirtualButton(boolean value) {
        enableVirtualButton = value;
    }

    public void hideVirtualButton() {
        if (enableVirtualButton) return;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance started on top of a running task closes itself; the subclass returns.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        sContext = this;
        NorvanexEngine.attach(this);
        setContentView(new NorvanexGLSurfaceView(this));
        hideVirtualButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideVirtualButton();
    }
}
