/*
 * Runnable that repeats IronSource initialization through the stored listener's manager, using
 * that listener's activity.
 */
package com.ixvotec.ad;

class IronSourceInitRetryTask implements Runnable {
    final IronSourceInitListener listener;
    IronSourceInitRetryTask(IronSourceInitListener listener){
        this.listener = listener;
    }
    @Override
    public void run() {
        // Manager and activity are read from the listener when run executes, not when the task is
        // built.
        listener.manager.InitializeIronSource(listener.activity);
    }
}
