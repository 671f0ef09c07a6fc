/*
 * Forwards process-wide lifecycle events (start, resume, stop) and every activity pause to one
 * static Listener. register attaches the single shared instance to both the process lifecycle and
 * the application's activity callbacks, and unregister detaches both. A process event that arrives
 * while no listener is set is stored as a pending flag instead of being lost. triggerPendingStates
 * later replays those flags once a listener exists. Activity pauses that arrive without a listener
 * are dropped, not stored.
 */
package com.miterix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

public class PhoenixLifecycleObserver implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * One eagerly created instance serves as both observer and callback object, so register and
     * unregister add and remove the same reference.
     */
    private static PhoenixLifecycleObserver instance = new PhoenixLifecycleObserver();
    private static Listener listener;
    private static boolean registered = false;

    // Events that arrived before a listener was set; delivered by triggerPendingStates()
    private static boolean startPending;
    private static boolean resumePending;
    private static boolean stopPending;

    public static boolean isRegistered() {
        return registered;
    }

    private PhoenixLifecycleObserver() {}

    public static void register(Application application) {
        registered = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static void setListener(Listener listener) {
        PhoenixLifecycleObserver.listener = listener;
    }

    /**
     * Replays in the fixed order start, resume, stop, whatever order the events arrived in. Each
     * flag is cleared before its callback runs. When no listener is set this does nothing and the
     * flags stay pending for a later call.
     */
    public static void triggerPendingStates() {
        Listener listener = PhoenixLifecycleObserver.listener;
        if (listener != null) {
            if (startPending) {
                startPending = false;
                listener.onProcessStart();
            }
            if (resumePending) {
                resumePending = false;
                PhoenixLifecycleObserver.listener.onProcessResume();
            }
            if (stopPending) {
                stopPending = false;
                PhoenixLifecycleObserver.listener.onProcessStop();
            }
        }
    }

    public static void unregister(Application application) {
        registered = false;
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(instance);
        application.unregisterActivityLifecycleCallbacks(instance);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Copies the static field once so the null check and the call use the same reference.
        Listener listener = PhoenixLifecycleObserver.listener;
        if (listener == null) {
            return;
        }
        listener.onPause();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * Without a listener only resumePending is set; no other flag is touched here.
     */
    @Override public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        Listener listener = PhoenixLifecycleObserver.listener;
        if (listener == null) {
            resumePending = true;
            return;
        }
        listener.onProcessResume();
    }

    @Override public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        Listener listener = PhoenixLifecycleObserver.listener;
        // Clearing stopPending means an unreplayed stop followed by a start replays as a start
        // only: after stop then start, startPending is true and stopPending is false. A start
        // followed by a stop leaves both set, and the replay fires start and then stop.
        if (listener == null) {
            startPending = true;
            stopPending = false;
            return;
        }
        listener.onProcessStart();
    }

    @Override public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        Listener listener = PhoenixLifecycleObserver.listener;
        if (listener == null) {
            stopPending = true;
            return;
        }
        listener.onProcessStop();
    }

    /**
     * onPause fires on each activity pause, while the other three follow the whole process.
     */
    interface Listener {
        void onProcessStart();
        void onPause();
        void onProcessStop();
        void onProcessResume();
    }

}
