package com.alvolor.sharedlibs.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread that runs posted runnables one after another.
 */
public class KaHandlerThread extends HandlerThread {

    private final Handler handler;

    public KaHandlerThread(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    public void doRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
