/*
 * Delivers queued callbacks to the Cocos2d-x GL thread, but only while the app activity is at
 * least RESUMED. addTask hops to the main thread to read the activity's lifecycle state. It then
 * either runs the task on the GL thread right away or parks it in the static tasks list. execute
 * later drains that list onto the GL thread, and clear discards it.
 */
package com.ixvotec.util;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import dev.norvanex.app.AppActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CNodeHandler {
    /**
     * Holds tasks that arrived while the activity was missing or not resumed; they stay here until
     * execute or clear is called.
     */
    private static List tasks = new ArrayList();

    static List getTasks() {
        return tasks;
    }

    private static Handler mainHandler = new Handler(
            Looper.getMainLooper());

    public interface HandleTask {
        public void execute();
    }

    public synchronized  static void addTask(final HandleTask task) {

        // The lifecycle state is read on the main thread, so the check and the decision happen
        // inside this posted runnable rather than on the caller's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AppActivity activity = (AppActivity)AppActivity.getActivityRef();
                if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            task.execute();
                        }
                    });

                } else {
                    getTasks().add(task);
                }
            }
        });

    }

    public synchronized static void clear() {
        tasks.clear();
    }

    /**
     * Takes a snapshot of the pending tasks and empties the queue before scheduling, so tasks
     * added afterwards wait for the next call. The snapshot then runs on the GL thread in the
     * order the tasks were queued.
     */
    public synchronized static void execute() {
        if (tasks.size() == 0) {
            return;
        }

        final List sd = new ArrayList();
        Iterator t = tasks.iterator();
        while (t.hasNext()) {
            sd.add(t.next());
        }

        tasks.clear();

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Iterator t = sd.iterator();
                while (t.hasNext()) {
                    HandleTask task = (HandleTask) t.next();
                    task.execute();
                }
            }
        });
    }
}
