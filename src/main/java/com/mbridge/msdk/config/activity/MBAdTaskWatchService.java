/*
 * Android service whose only job is to hear onTaskRemoved: when the user removes the task, it
 * cancels AdTaskRestorer's pending restore and stops itself. The static helpers start and stop it
 * through the SDK's application context.
 */
package com.mbridge.msdk.config.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.tools.LogUtil;

public class MBAdTaskWatchService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so null is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts do no work; NOT_STICKY keeps the system from recreating it after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        LogUtil.debug("MBAdTaskWatchService", "onTaskRemoved: ad task removed, cancel restore");
        // With its one job done, the service stops itself.
        AdTaskRestorer.cancelRestore();
        stopSelf();
    }

    /**
     * Does nothing while the SDK has no context; failures such as a refused background start are
     * logged and swallowed.
     */
    static void startWatchService() {
        try {
            Context context = SdkController.getInstance().getContext();
            if (context != null) {
                context.getApplicationContext().startService(new Intent(context, MBAdTaskWatchService.class));
            }
        } catch (Throwable e) {
            LogUtil.error("MBAdTaskWatchService", "start: " + e.getMessage());
        }
    }

    /**
     * Same null-context and error handling as startWatchService.
     */
    static void stopWatchService() {
        try {
            Context context = SdkController.getInstance().getContext();
            if (context != null) {
                context.getApplicationContext().stopService(new Intent(context, MBAdTaskWatchService.class));
            }
        } catch (Throwable e) {
            LogUtil.error("MBAdTaskWatchService", "stop: " + e.getMessage());
        }
    }
}
