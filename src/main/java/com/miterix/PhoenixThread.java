/*
 * Owns one single-threaded scheduled executor and records the thread it creates, so other code can
 * test whether it is running on that thread. initialize must run first. Until then both execute
 * overloads silently drop their tasks, and the thread checks compare against null.
 */
package com.miterix;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PhoenixThread
{
    private static Thread executorThread;
    private static ScheduledExecutorService executor;

    public static ScheduledExecutorService createExecutorService() {
        // Remembers the executor's thread so callers can check which thread they run on
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                // Records each thread the factory makes. If the single-thread executor replaces a
                // thread that died, the field then points at the new one.
                executorThread = thread;
                return thread;
            }
        };

        // Guava's builder wraps the custom factory to add names, giving threads such as fnx-0 and
        // then fnx-1.
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setThreadFactory(factory)
                        .setNameFormat("fnx-%d")
                        .build());
    }

    public static void execute(Runnable r)
    {
        Executor executor = PhoenixThread.executor;
        if (executor == null) {
            return;
        }
        executor.execute(r);
    }

    public static Thread getCurrentThread() {
        return executorThread;
    }

    public static void initialize()
    {
        if (executor != null)
        {
            return;
        }

        executor = createExecutorService();
    }

    public static boolean isCurrentThreadInExecutor() {
        // Returns false on every thread before the executor has created its thread, because the
        // current thread is never null.
        return Thread.currentThread() == executorThread;
    }

    public static void execute(Runnable r, long delay)
    {
        ScheduledExecutorService executor = PhoenixThread.executor;
        if (executor == null) {
            return;
        }
        // The delay is in milliseconds, so 1500 runs the task about 1.5 seconds later on the
        // executor thread.
        executor.schedule(r, delay, TimeUnit.MILLISECONDS);
    }
}
